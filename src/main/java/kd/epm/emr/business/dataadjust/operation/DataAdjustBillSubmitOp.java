/*
 * Submit operation for data-adjustment bills. It checks submit permission and runs the data check
 * validator. Before the transaction it stamps each bill with the current user and time. The base
 * class's single-model check runs before the stamping.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.emr.business.dataadjust.operation.validators.BillOperationPermValidator;
import kd.epm.emr.business.dataadjust.operation.validators.DataCheckValidator;

/**
 * 数据调整单据提交操作插件
 */
public class DataAdjustBillSubmitOp extends DataAdjustBillBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 单据提交
        e.addValidator(new BillOperationPermValidator("4W/ANWYAG+UN",
            ResManager.loadKDString("单据提交", "DataAdjustBillSubmitOp_1", "epm-emr-business", new Object[0])));
        // 数据校验
        e.addValidator(new DataCheckValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These two fields are set in beforeExecuteOperationTransaction, so they must be loaded
        // onto the entities.
        fieldKeys.add("submitor");
        fieldKeys.add("submittime");
        fieldKeys.add("scheme");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Stamps every bill even when the base check has just set the cancel flag. All bills in
        // the batch share one user id and one timestamp.
        super.beforeExecuteOperationTransaction(e);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date now = TimeServiceHelper.now();
        Arrays.stream(e.getDataEntities()).forEach(d -> {
            d.set("submitor", currentUserId);
            d.set("submittime", now);
        });
    }
}
