/*
 * Checks that the current user holds a given permission item on the model of the data adjustment
 * bills being operated on, and stops the whole operation if not. The item id drives the check and
 * the tip text only fills the error message.
 */
package kd.epm.emr.business.dataadjust.operation.validators;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 数据调整单操作的权限校验
 */
public class BillOperationPermValidator extends AbstractValidator {

    private final String permItemId;

    private final String permItemTip;

    public BillOperationPermValidator(String permItemId, String permItemTip) {
        this.permItemId = permItemId;
        this.permItemTip = permItemTip;
    }

    @Override
    public void validate() {
        // Only the first bill's model is checked, and an empty batch passes without a check.
        if (dataEntities.length > 0) {

            // 校验模型权限

            final long modelId = dataEntities[0].getDataEntity().getLong("model.id");
            // Throwing here, instead of calling addErrorMessage, fails the whole batch at once
            // rather than marking single bills.
            if (!checkPermission(modelId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("无“数据调整”的“%s”权限，请联系管理员。", "BillOperationPermValidator_1", "epm-emr-business", new Object[0]), permItemTip));
            }
        }
    }

    /**
     * 是否有模型权限
     */
    public boolean checkPermission(Long modelId) {
        return ModelPermHelper.checkPermission(modelId, AppTypeEnum.EMR.getAppNum(), "emr_dataadjustlist", permItemId);
    }
}
