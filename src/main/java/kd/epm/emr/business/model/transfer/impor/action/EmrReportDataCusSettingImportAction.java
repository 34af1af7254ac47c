/*
 * Remaps ids on imported report data custom settings after the base setup. The scheme reference is
 * translated through the old-to-new id maps. Each detail row's dimension member is translated
 * through the member map for that row's dimension.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrReportDataCusSettingImportAction extends BaseImportAction {

    public EmrReportDataCusSettingImportAction(EmrModelImportContext importContext
            , String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        Map<String, Map<Long, Long>> oldNewIdMap = getImportContext().getOldNewIdMap();
        //报表批量数据-方案
        long oldSchemeId = newDy.getLong("rptscheme");
        Map<Long, Long> schemeMap = oldNewIdMap.get("emr_rptscheme");
        Long newSchemeId;
        // Scheme ids are checked first, then the same old id is tried in the scheme catalog map.
        // For example, old id 5 missing from emr_rptscheme but mapped to 9 in
        // emr_reportschemecatalog gives 9. Without a catalog map the result is 0, and a catalog
        // map lacking the id gives null.
        if (schemeMap != null && schemeMap.containsKey(oldSchemeId)) {
            //取到方案id
            newSchemeId = schemeMap.get(oldSchemeId);
        } else {
            //取到方案目录id
            Map<Long, Long> schemeCatalogMap = oldNewIdMap.get("emr_reportschemecatalog");
            newSchemeId = schemeCatalogMap != null ? schemeCatalogMap.get(oldSchemeId) : Long.valueOf(0L);
        }
        newDy.set("rptscheme", newSchemeId);
        DynamicObjectCollection details = newDy.getDynamicObjectCollection("details");
        if (details != null){
            for (DynamicObject detail : details) {
                Map<Long, Long> memberOldNewIdMap = getImportContext().getMemberOldNewIdMap(detail.getLong("dimension_id"));
                // A detail whose dimension has no member map keeps its old member; when the map
                // lacks that member, null is set.
                if (memberOldNewIdMap != null){
                    detail.set("dimmember", memberOldNewIdMap.get(detail.getLong("dimmember")));
                }
            }
        }
    }
}
