/*
 * Reports which of the given dimension members are used by a model's exchange-rate records. A
 * single query loads the exchange-rate rows of every rate scheme in the model. Each row's period,
 * source, target and year values are matched against the member ids. Each member and scheme pair
 * found becomes one RefBean carrying the scheme's number and name, and an empty result means
 * success.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public class ExchangeRateMemberRef implements IMemberRef {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        // The filter goes through the rate scheme's model, so rows of every scheme in the model
        // are read.
        QFilter[] filters = new QFilter("ratescheme.model", "=", modelId).toArray();
        String selectField = "ratescheme.id,ratescheme.name,ratescheme.number,period,source,target,year";
        // The same field list drives both the query and the per-field loop below, where
        // ratescheme. fields are skipped, so any other field added here is checked against the
        // members.
        String[] selectFields = selectField.split(",");
        DynamicObjectCollection exchangeRates = QueryServiceHelper.query("emr_exchangerate", selectField, filters);
        List<RefBean> failedMembers = new ArrayList<>(exchangeRates.size() * memberIds.size());
        // Keys have the form memberId|schemeId, for example 101|7. A member found in several rows
        // or fields of one scheme collapses into a single reference.
        Set<String> uniqueKey = new HashSet<>();
        Map<String, String> rateSchemeMap = new HashMap<>();
        Set<Long> memberIdSet = new HashSet<>(memberIds);
        for (DynamicObject exchangeRate : exchangeRates) {
            // Stores number|name once per scheme id, and the split on | further down recovers the
            // two parts for the RefBean.
            rateSchemeMap.putIfAbsent(exchangeRate.getString("ratescheme.id"), exchangeRate.getString("ratescheme.number") + "|" + exchangeRate.getString("ratescheme.name"));
            for (String field : selectFields) {
                if (field.startsWith("ratescheme.")) {
                    continue;
                }
                if (memberIdSet.contains(exchangeRate.getLong(field))) {
                    uniqueKey.add(exchangeRate.getLong(field) + "|" + exchangeRate.getLong("ratescheme.id"));
                }
            }
        }
        for (String uniqueKeyStr : uniqueKey) {
            String[] uniqueKeyArr = uniqueKeyStr.split("\\|");
            // For key 101|7, index 1 gives scheme id 7, and its stored entry, say R01|Standard,
            // splits into number R01 and name Standard.
            String[] rateSchemeNumberAndName = rateSchemeMap.get(uniqueKeyArr[1]).split("\\|");
            failedMembers.add(new RefBean(Long.parseLong(uniqueKeyArr[0]), rateSchemeNumberAndName[0], rateSchemeNumberAndName[1]));
        }
        // Any reference fails the check with the whole list, and no reference gives success.
        if (CollectionUtils.isNotEmpty(failedMembers)) {
            return MemberRefResult.fail(failedMembers);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.EXCHANGERATE;
    }
}
