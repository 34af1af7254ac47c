// Stand-in for the host platform: generates the form of a business model: gives it its form id (emr_bizmodel.dynformid).
package kd.epm.epbs.business.model.bizmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizModelMetadataOp {
    private final long modelId;
    private final long bizModelId;

    public BizModelMetadataOp(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    /** Sets the form id when missing (or always, when regenerating). */
    public void gen(boolean regenerate) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(bizModelId, "emr_bizmodel");
        if (row == null) {
            return;
        }
        String formId = row.getString("dynformid");
        if (regenerate || formId == null || formId.isEmpty()) {
            row.set("dynformid", "emr_bm_" + bizModelId);
            SaveServiceHelper.save(new DynamicObject[] {row});
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        }
    }
}
