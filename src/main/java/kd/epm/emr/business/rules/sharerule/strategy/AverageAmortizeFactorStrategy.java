/*
 * Spreads each amortization evenly: every list of year and period pairs gives each pair the same
 * share, one divided by the number of periods.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.rules.sharerule.context.AmortizeFactorContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * @Description 平均摊销
 */
public class AverageAmortizeFactorStrategy extends AbstractAmortizeFactorStrategy {

    public AverageAmortizeFactorStrategy(AmortizeFactorContext amortizeFactorContext) {
        super(amortizeFactorContext);
    }

    @Override
    public List<Map<String, BigDecimal>> createNumberatorMapList() {
        List<List<Pair<String, String>>> offsetYearPeriodMemberPairListList = getOffsetYearPeriodMemberPairList();
        List<Map<String, BigDecimal>> result = new ArrayList<>(offsetYearPeriodMemberPairListList.size());
        for (List<Pair<String, String>> yearPeriodMemberPairList : offsetYearPeriodMemberPairListList) {
            Map<String, BigDecimal> rowMap = new LinkedHashMap<>(yearPeriodMemberPairList.size());
            // An empty period list still adds an empty map, so result positions stay aligned with
            // the amortization counts.
            if (CollectionUtils.isNotEmpty(yearPeriodMemberPairList)) {
                // 摊销比例（1 / 摊销期间数）
                BigDecimal averageRatio = BigDecimal.ONE.divide(new BigDecimal(yearPeriodMemberPairList.size()), 15, RoundingMode.HALF_UP);
                for (Pair<String, String> yearPeriodMemberPair : yearPeriodMemberPairList) {
                    // LinkedHashMap keeps the period order; each key is the year number, a bar,
                    // then the period number.
                    rowMap.put(yearPeriodMemberPair.p1 + "|" + yearPeriodMemberPair.p2, averageRatio);
                }
            }
            result.add(rowMap);
        }
        return result;
    }

}
