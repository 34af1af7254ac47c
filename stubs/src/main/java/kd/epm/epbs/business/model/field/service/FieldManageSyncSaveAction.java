// Stand-in for the host platform: pushes a changed managed field to the business-model fields that use it (emr_relationmodelentity
// rows whose reffield is the field) and saves those models.
package kd.epm.epbs.business.model.field.service;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.bizmodel.action.BizModelModelSaveAction;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;

public class FieldManageSyncSaveAction implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FieldManageBean fieldManageBean;

    public FieldManageSyncSaveAction(FieldManageBean fieldManageBean) {
        this.fieldManageBean = fieldManageBean;
    }

    public FieldManageBean getFieldManageBean() {
        return fieldManageBean;
    }

    protected BizModelModelSaveAction getBizModelModelSaveAction(DynamicObject bizModelDy, DynamicObject refField) {
        return new BizModelModelSaveAction(null, fieldManageBean.getModelId(), bizModelDy, new DynamicObject[] {refField});
    }

    public void execute() {
        for (DynamicObject ref : BusinessDataServiceHelper.load("emr_relationmodelentity",
                "id,bizmodel,number,name,fieldsize,ismustinput,ismetric,reffield",
                new QFilter[] {new QFilter("reffield", "=", fieldManageBean.getId())})) {
            ref.set("number", fieldManageBean.getNumber());
            ref.set("name", fieldManageBean.getName());
            ref.set("fieldsize", fieldManageBean.getFieldSize());
            ref.set("ismustinput", fieldManageBean.isMustInput());
            ref.set("ismetric", fieldManageBean.isMetric());
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(ref.getLong("bizmodel"), "emr_bizmodel");
            if (bizModel != null) {
                getBizModelModelSaveAction(bizModel, ref).execute();
            }
        }
    }
}
