// Stand-in for the host platform: saves a business model (emr_bizmodel row) with its fields (rows of emr_relationmodelentity),
// refusing structure changes while adjustment data exists.
package kd.epm.epbs.business.model.bizmodel.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizModelModelSaveAction {
    private final IFormView view;
    private final long modelId;
    private final DynamicObject bizModelDy;
    private final DynamicObject[] fields;

    public BizModelModelSaveAction(IFormView view, long modelId, DynamicObject bizModelDy, DynamicObject[] fields) {
        this.view = view;
        this.modelId = modelId;
        this.bizModelDy = bizModelDy;
        this.fields = fields;
    }

    public IFormView getView() {
        return view;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelDy.getLong("id");
    }

    /** Whether adjustment data of the model exists; subclasses look it up. */
    public boolean hasAdjustData() {
        return false;
    }

    public void execute() {
        if (getBizModelId() != 0L && hasAdjustData()) {
            throw new KDBizException("the business model has adjustment data; its fields cannot change");
        }
        bizModelDy.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[] {bizModelDy});
        for (DynamicObject f : fields) {
            f.set("model", modelId);
            f.set("bizmodel", bizModelDy.getPkValue());
        }
        SaveServiceHelper.save(fields);
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
    }
}
