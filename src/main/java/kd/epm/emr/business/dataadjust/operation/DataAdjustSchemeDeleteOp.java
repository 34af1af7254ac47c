/*
 * Blocks deletion of data adjustment schemes that are enabled or that the helper reports as
 * referenced by adjustment bills. The status field is added to the loaded properties first so the
 * validator can read it. The validator then checks every selected scheme in one pass, querying
 * references once for the whole batch rather than once per row.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;

public class DataAdjustSchemeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds status to the loaded fields so the validator below can read it.
        e.getFieldKeys().add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = getDataEntities();
                // Collects the ids into a set so the reference lookup runs once for the batch, and
                // duplicate ids collapse.
                Set<Long> pkIds = Arrays.stream(extendedDataEntities)
                        .map(ExtendedDataEntity::getDataEntity)
                        .map(d -> d.getLong("id")).collect(Collectors.toSet());
                // 判断调整方案是否被调整单据引用，已被引用不可删除
                Set<Long> existBillScheme = DataAdjustSchemeHelper.checkExistBillScheme(pkIds);

                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // The enabled check comes first, so a scheme that is both enabled and
                    // referenced gets only the enabled message. Each failing entity gets at most
                    // one error.
                    if (dataEntity.getBoolean("status")) {
                        addErrorMessage(extendedDataEntity
                                , ResManager.loadKDString("方案已启用，不能删除。", "DataAdjustSchemeDeleteOp_1", "epm-emr-business"));
                    } else if (existBillScheme.contains(dataEntity.getLong("id"))) {
                        addErrorMessage(extendedDataEntity
                                , ResManager.loadKDString("方案已被调整单据关联，不能删除。", "DataAdjustSchemeDeleteOp_2", "epm-emr-business"));
                    }
                }
            }
        });
    }
}
