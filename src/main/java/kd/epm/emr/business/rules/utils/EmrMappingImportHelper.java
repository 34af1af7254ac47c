/*
 * Remaps ids held inside the JSON text of a record's mapping entries. For each entry, the origin
 * and target texts are parsed into relation objects. Their field and member ids are swapped
 * through an old-to-new map, and the list is serialized back in place on the wrapped record.
 */
package kd.epm.emr.business.rules.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;

public class EmrMappingImportHelper {

    private DynamicObject newDy;

    public static EmrMappingImportHelper getInstance(DynamicObject newDy) {
        return new EmrMappingImportHelper(newDy);
    }

    private EmrMappingImportHelper(DynamicObject newDy) {
        this.newDy = newDy;
    }

    public void replaceId(Map<Long, Long> allOldNewIdMap) {
        DynamicObjectCollection mappingentry = newDy.getDynamicObjectCollection("mappingentry");
        replaceEntryId(mappingentry, allOldNewIdMap);
    }

    private void replaceEntryId(DynamicObjectCollection mappingentry, Map<Long, Long> allOldNewIdMap) {
        // An empty or absent entry collection leaves the record untouched.
        if(CollectionUtils.isNotEmpty(mappingentry)) {
            for (DynamicObject dynamicObject : mappingentry) {
                String originmappingtext = dynamicObject.getString("originmappingtext");
                dynamicObject.set("originmappingtext", replaceVoId(originmappingtext,allOldNewIdMap));

                String targetmappingtext = dynamicObject.getString("targetmappingtext");
                dynamicObject.set("targetmappingtext", replaceVoId(targetmappingtext,allOldNewIdMap));
            }
        }
    }

    private String replaceVoId(String text, Map<Long, Long> allOldNewIdMap) {
        List<EmrMappingRelationEntryVo> emrMappingRelationEntryVos = JSONUtils.parseArray(text, EmrMappingRelationEntryVo.class);
        if(CollectionUtils.isNotEmpty(emrMappingRelationEntryVos)){
            for ( EmrMappingRelationEntryVo emrMappingRelationEntryVo : emrMappingRelationEntryVos) {
                // Field ids and member ids are looked up in the same map, so both kinds must be
                // keyed there. An id with no entry becomes the map's missing-key result.
                emrMappingRelationEntryVo.setFieldId(allOldNewIdMap.get(emrMappingRelationEntryVo.getFieldId()));
                emrMappingRelationEntryVo.setMemberId(allOldNewIdMap.get(emrMappingRelationEntryVo.getMemberId()));
            }
            return JSONUtils.toString(emrMappingRelationEntryVos);
        }
        // Text that yields an empty list is kept as it was rather than reserialized.
        return text;
    }

}
