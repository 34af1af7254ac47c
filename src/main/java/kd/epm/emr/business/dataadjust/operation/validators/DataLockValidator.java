/*
 * Checks whether the data on data adjustment bills falls on locked entity, year and period
 * combinations, and adds an error to each affected bill. It loads each bill's scheme and rows, and
 * drops unmarked rows for schemes of adjustment type 2. The rows of all bills are resolved into
 * entity-year-period tuples to fetch one shared lock result. Each bill's rows are then resolved
 * again and checked against that result. Model, business domain and business model come from the
 * first bill.
 */
package kd.epm.emr.business.dataadjust.operation.validators;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * 校验数据锁定状态
 */
public class DataLockValidator extends AbstractValidator {

    @Override
    public void validate() {

        long modelId = dataEntities[0].getDataEntity().getLong("model.id");
        long domainId = dataEntities[0].getDataEntity().getLong("bizmodel.businessdomainid.id");
        long bizModelId = dataEntities[0].getDataEntity().getLong("bizmodel.id");

        // 需要校验的单据集合
        Map<Long, ExtendedDataEntity> billObjectMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(e -> e.getDataEntity().getLong("id"), e -> e));

        // 每个单据的调整方案
        Map<Long, DataInputAdjustScheme> billIdScheme = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(e -> e.getDataEntity().getLong("id"), e -> DataAdjustSchemeHelper.getScheme(modelId, bizModelId, e.getDataEntity().getLong("scheme.id"))));

        // 每个单据对应的调整数据，key=单据id
        Map<Long, List<Map<String, Object>>> billAdjustDataMap = DataAdjustBillHelper.getBillAdjustDataMap(modelId, bizModelId, billObjectMap.keySet(), false);

        // 调整类型为2时过滤掉未勾选的行
        billAdjustDataMap.forEach((billId, adjustData) -> {
            DataInputAdjustScheme scheme = billIdScheme.get(billId);
            if (scheme != null && "2".equals(scheme.getAdjType())) {
                adjustData.removeIf(data -> StringUtils.isBlank((String) data.get("mark")));
            }
        });

        // Rows of all bills are flattened so the lock state is looked up in one call instead of
        // one per bill.
        List<Map<String, Object>> allBillAdjustDataList = billAdjustDataMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        List<Tuple<MemberBean, MemberBean, MemberBean>> entityYearPeriodTupleList = DataAdjustHelper.getEntityYearPeriodTupleList(modelId, domainId, allBillAdjustDataList);
        // No tuples at all means nothing can be locked, so no bill gets an error.
        if (entityYearPeriodTupleList.isEmpty()) {
            return;
        }

        // 所有调整数据的校验结果
        DataLockResult dataLockResult = DataAdjustHelper.getDataLockResult(modelId, domainId, entityYearPeriodTupleList);

        // 逐个判断调整单数据校验结果
        for (Map.Entry<Long, List<Map<String, Object>>> entry : billAdjustDataMap.entrySet()) {
            Long billId = entry.getKey();
            List<Map<String, Object>> adjustDataList = entry.getValue();
            // Each bill's own tuples are rebuilt from its rows, so only its combinations are
            // checked against the shared result; a bill whose rows give no tuple is skipped.
            List<Tuple<MemberBean, MemberBean, MemberBean>> tupleList = DataAdjustHelper.getEntityYearPeriodTupleList(modelId, domainId, adjustDataList);
            if (tupleList.isEmpty()) {
                continue;
            }
            // A null result means none of the bill's combinations is locked.
            String checkInfo = DataAdjustHelper.checkAdjustDataList(tupleList, dataLockResult);
            if (checkInfo != null && billObjectMap.containsKey(billId)) {
                DataInputAdjustScheme scheme = billIdScheme.get(billId);
                String chekeInfoPerfix = getCheckInfoPerfix(scheme);
                addErrorMessage(billObjectMap.get(billId), chekeInfoPerfix + checkInfo);
            }

        }
    }

    /**
     * Adjustment type 1 gets a prefix saying the message covers the reversal data made before
     * adjustment or the data after it; any other type, or a null scheme, gets an empty prefix.
     */
    private static String getCheckInfoPerfix(DataInputAdjustScheme scheme) {
        String chekeInfoPerfix = "";
        if (scheme != null && "1".equals(scheme.getAdjType())) {
            chekeInfoPerfix = ResManager.loadKDString("调整前生成的冲销数据或者调整后的数据，", "DataLockValidator_1", "epm-emr-business", new Object[0]);
        }
        return chekeInfoPerfix;
    }

}
