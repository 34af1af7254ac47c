/*
 * Supplies the field-manage sync save flow it inherits with an EMR-specific model save action.
 * When the parent asks for the action that saves a business model for one referenced field, it
 * returns an EmrBizModelModelSaveAction tied to the bean's model id.
 */
package kd.epm.emr.business.model.fieldmanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.bizmodel.action.EmrBizModelModelSaveAction;
import kd.epm.epbs.business.model.bizmodel.action.BizModelModelSaveAction;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction;

/**
 * 字段管理 保存（生成）业务模型结构
 *
 * @see kd.epm.epbs.business.model.field.service.FieldManageSyncSaveAction#getBizModelModelSaveAction(DynamicObject, DynamicObject)
 */
public class EmrFieldManageSyncSaveAction extends FieldManageSyncSaveAction {

    private static final long serialVersionUID = -4569712710232436933L;

    public EmrFieldManageSyncSaveAction(FieldManageBean fieldManageBean) {
        super(fieldManageBean);
    }

    @Override
    protected BizModelModelSaveAction getBizModelModelSaveAction(DynamicObject bizModelDy, DynamicObject refField) {
        // The first argument is passed as null, and the single referenced field is wrapped in a
        // one-element array.
        return new EmrBizModelModelSaveAction(null, getFieldManageBean().getModelId(), bizModelDy, new DynamicObject[]{refField});
    }
}
