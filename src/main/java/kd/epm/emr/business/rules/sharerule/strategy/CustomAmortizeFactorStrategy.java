/*
 * Builds amortization factors from a single user-set ratio table, turning each percentage into a
 * fraction and matching ratios to periods by position. A business exception is thrown when the
 * number of tables, or the number of rows in the table, does not fit the periods.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.rules.sharerule.context.AmortizeFactorContext;
import kd.epm.epbs.common.util.Pair;

/**
 * @Description 自定义摊销比例
 */
public class CustomAmortizeFactorStrategy extends AbstractAmortizeFactorStrategy{

    public CustomAmortizeFactorStrategy(AmortizeFactorContext amortizeFactorContext) {
        super(amortizeFactorContext);
    }

    @Override
    public List<Map<String, BigDecimal>> createNumberatorMapList() {
        List<List<Pair<String, String>>> offsetYearPeriodMemberPairListList = getOffsetYearPeriodMemberPairList();
        // 比例行，外层固定一组
        List<Map<Integer, BigDecimal>> ratioMapList = getAmortizeFactorContext().getRatioMapList();
        // Exactly one ratio table is accepted, and that same table is applied to every
        // amortization count.
        if (ratioMapList.size() != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("自定义摊销比例配置异常：期望1组比例配置，实际为%d组", "CustomAmortizeFactorStrategy_1", "epm-emr-business"), ratioMapList.size()));
        }
        final BigDecimal one_hundred = new BigDecimal("100");
        Map<Integer, BigDecimal> ratioMap = ratioMapList.get(0);
        List<Map<String, BigDecimal>> result = new ArrayList<>(offsetYearPeriodMemberPairListList.size());
        for (List<Pair<String, String>> yearPeriodMemberPairList : offsetYearPeriodMemberPairListList) {
            Map<String, BigDecimal> rowMap = new LinkedHashMap<>(yearPeriodMemberPairList.size());
            // 自定义比例表和摊销期间不匹配
            if (ratioMap.size() != yearPeriodMemberPairList.size()) {
                throw new KDBizException(ResManager.loadKDString("摊销设置了自定义比例，但摊销比例分录为空或分录行数与摊销期间不匹配。", "ShareRuleFactorModel_6", "epm-emr-business"));
            }
            for (int i = 0; i < yearPeriodMemberPairList.size(); i++) {
                Pair<String, String> yearPeriodMemberPair = yearPeriodMemberPairList.get(i);
                // The ratio at index i belongs to the i-th period; percentages become fractions at
                // 15 decimals, so 25 becomes 0.25 under the key year|period.
                rowMap.put(yearPeriodMemberPair.p1 + "|" + yearPeriodMemberPair.p2, ratioMap.get(i).divide(one_hundred, 15, RoundingMode.HALF_UP));
            }
            result.add(rowMap);
        }
        return result;
    }
}
