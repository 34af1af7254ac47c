/*
 * Checks that each adjustment's debit and credit balance, using AdjustBalanceCheckService on the
 * head and entries. It records an error naming the current operation for each adjustment that
 * fails, and skips adjustments whose balance type allows imbalance.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.service.AdjustBalanceCheckService;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

public class AdjustCheckBalanceValidator extends AbstractDynaValidator {


    @Override
    public void validate() {
        // Built once per validate call for the context's model and business model, then reused for
        // every bean.
        AdjustBalanceCheckService balanceCheckService = new AdjustBalanceCheckService(this._ctx().getModelId(),
                _ctx().getBizModelId());

        for (AdjustDataBean<IDynamicRow> bean : this.getCheckData().values()) {
            // Adjustments whose balancetype equals the UNBALANCE index are exempt from the balance
            // check.
            if (AdjustBalanceTypeEnum.UNBALANCE.getIndex().equals(bean.getHead().getString("balancetype"))) {
                continue;
            }
            if (!balanceCheckService.isBalance(bean.getHead(), bean.getEntries())) {
                // The operation name from the context fills the message pattern, telling the user
                // which operation was blocked.
                this.addMessageAutoJoinHead(bean.getHead().getLong("id"),
                        String.format(ResManager.loadKDString("当前单据不平衡，无法进行%1$s操作。",
                                "AdjustCheckBalanceValidator_1", "epm-emr-business",
                                new Object[0]), _ctx().getOperTypeEnum().getName()),
                        ErrorLevel.Error);
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckBalanceValidator";
    }
}
