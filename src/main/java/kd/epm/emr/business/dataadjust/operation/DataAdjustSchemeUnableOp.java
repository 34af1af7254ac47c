/*
 * Disables data adjustment schemes. A validator rejects any scheme whose status is already false.
 * Before the operation transaction, status is set to false on the event's entities and they are
 * saved. The enable operation saves after the transaction instead, so the two differ in when the
 * status is written.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataAdjustSchemeUnableOp extends AbstractOperationServicePlugIn {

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

                ExtendedDataEntity[] entities = getDataEntities();
                for (ExtendedDataEntity dataEntity : entities) {
                    // Only enabled schemes can be disabled, so a scheme that is already disabled
                    // gets an error.
                    if (!dataEntity.getDataEntity().getBoolean("status")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("方案已禁用，无需禁用。", "DataAdjustSchemeUnableOp_1", "epm-emr-business"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Sets status to false on each entity passed to this event and saves them explicitly
        // before the operation transaction runs.
        Arrays.stream(e.getDataEntities()).forEach(d -> d.set("status", false));
        SaveServiceHelper.save(e.getDataEntities());
    }
}
