/*
 * Undo-submit operation for data-adjustment bills. It adds the submit permission validator on top
 * of the base class's model check and operation record.
 */
package kd.epm.emr.business.dataadjust.operation;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.emr.business.dataadjust.operation.validators.BillOperationPermValidator;

/**
 * 数据调整单据撤销提交操作插件
 */
public class DataAdjustBillUnSubmitOp extends DataAdjustBillBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 单据提交
        e.addValidator(new BillOperationPermValidator("4W/ANWYAG+UN",
            ResManager.loadKDString("单据提交", "DataAdjustBillSubmitOp_1", "epm-emr-business", new Object[0])));
    }
}
