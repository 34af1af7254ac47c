/*
 * Save operation for data-adjustment bills; it adds nothing to the base class's model check and
 * operation record.
 */
package kd.epm.emr.business.dataadjust.operation;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 数据调整单据保存操作插件
 */
public class DataAdjustBillSaveOp extends DataAdjustBillBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
