/*
 * Imports data adjustment schemes. After the base class has filled a new record, it rewrites the
 * ids held in three entry collections (data range, field and default value entries) using the
 * old-to-new id map from the import context.
 */
package kd.epm.emr.business.rules.importexport;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.common.util.CollectionUtils;

public class DataAdjSchemeImportAction extends BaseImportAction {
    public DataAdjSchemeImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);

        // One map from the shared import context serves all three entry collections and every
        // field in them.
        Map<Long, Long> allOldNewIdMap = this.getImportContext().getAllOldNewIdMap();

        updateEntryIds(newDy.getDynamicObjectCollection("datarangeentry")
                , Lists.newArrayList("memberid")
                , allOldNewIdMap);
        updateEntryIds(newDy.getDynamicObjectCollection("fieldentry")
                , Lists.newArrayList("field", "member")
                , allOldNewIdMap);
        updateEntryIds(newDy.getDynamicObjectCollection("defaultentry")
                , Lists.newArrayList("dffield", "dfmember")
                , allOldNewIdMap);
    }

    /**
     * Each listed field of each entry row is replaced by its mapped id. The long read by getLong
     * is boxed to Long to match the map's key type. An id missing from the map is replaced by what
     * get returns for an absent key (null for standard maps) rather than kept.
     */
    private static void updateEntryIds(DynamicObjectCollection datarangeentry
            , List<String> fields
            , Map<Long, Long> allOldNewIdMap) {
        // An empty entry collection is skipped and left unchanged.
        if (CollectionUtils.isNotEmpty(datarangeentry)) {
            for (DynamicObject item : datarangeentry) {
                for (String field : fields) {
                    item.set(field, allOldNewIdMap.get(item.getLong(field)));
                }
            }
        }
    }
}
