/*
 * Enables data adjustment schemes. A validator rejects any scheme whose status is already true.
 * After the operation transaction, status is set to true on the event's entities and they are
 * saved. Status is added to the prepared fields so both the check and the update can use it.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataAdjustSchemeEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    // A scheme that is already enabled gets an error instead of being enabled a
                    // second time.
                    if (dataEntity.getDataEntity().getBoolean("status")) {
                        addErrorMessage(dataEntity
                                , ResManager.loadKDString("方案已启用，无需启用。", "DataAdjustSchemeEnableOp_1", "epm-emr-business"));
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after the operation transaction, so the new status is written by this explicit save
        // call on the same entities.
        Arrays.stream(e.getDataEntities()).forEach(d -> d.set("status", true));
        SaveServiceHelper.save(e.getDataEntities());
    }
}
