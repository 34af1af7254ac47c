/*
 * Rewrites the property-value ids embedded in the sheetdata text of each sheet entry of an
 * imported template. It uses one merged map built from the context's enum-value and
 * defined-property-value old-to-new id maps.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

public class EmrTemplateImportAction extends BaseImportAction {

    public EmrTemplateImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        Map<String, Map<Long, Long>> oldNewIdMap = this.getImportContext().getOldNewIdMap();
        // The enum values are copied in first and the defined property values second. So when both
        // maps hold the same old id, the defined-property-value target overwrites the enum one.
        Map<Long, Long> propValIdMap = new HashMap<>(16);
        if (MapUtils.isNotEmpty(oldNewIdMap.get("emr_enum_val"))) {
            propValIdMap.putAll(oldNewIdMap.get("emr_enum_val"));
        }
        if (MapUtils.isNotEmpty(oldNewIdMap.get("emr_propertydefinedvalue"))) {
            propValIdMap.putAll(oldNewIdMap.get("emr_propertydefinedvalue"));
        }
        // When both source maps are empty, no sheet entry is read or changed.
        if (MapUtils.isNotEmpty(propValIdMap)) {
            for (DynamicObject dySheetEntry : newDy.getDynamicObjectCollection("sheetentry")) {
                // The mapper ignores dimId and looks up only the id of the value it is given.
                Pair<Boolean, String> corrected = TemplateModelJSONUtil.correctIdValuesInSheetData(dySheetEntry.getString("sheetdata"),
                        (pv, dimId) -> propValIdMap.get(pv.getId()));
                // sheetdata is written back only when the result is non-null and its first element
                // is true. Otherwise the stored text stays as it was.
                if (corrected != null && corrected.p1)
                    dySheetEntry.set("sheetdata", corrected.p2);
            }
        }

    }
}
