/*
 * Defines how amortization factors are produced: an implementation supplies a context and its
 * factor rows, and the default method turns them into the year and period numbers each
 * amortization spans. Implementations then build one factor map per amortization, keyed by year
 * and period, from those lists.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.emr.business.rules.sharerule.context.AmortizeFactorContext;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

public interface AmortizeFactorStrategy {

    String AMORTIZEMETHOD = "amortizemethod";
    String ISSPECSTART = "isspecstart";
    String SPECMETHOD = "specmethod";
    String AMORTIZEINPUTTYPE = "amortizeinputtype";
    String AMORTIZEMETRICNUMBER = "amortizemetricnumber";
    String AMORTIZENUM = "amortizenum";
    String PERIODMEMBERID = "periodmemberid";
    String AMORTIZERATIOENTITY = "amortizeratioentity";
    String RATIO = "ratio";

    default List<List<Pair<String, String>>> getOffsetYearPeriodMemberPairList() {
        AmortizeFactorContext amortizeFactorContext = getAmortizeFactorContext();
        // The context's function turns the factor rows into one amortization count per entry; the
        // returned list has one period list per count, in the same order.
        List<Integer> amortizeNums = amortizeFactorContext.getAmortizeNum().apply(getFactorRows());
        long modelId = amortizeFactorContext.getModelId();
        Pair<String, Long> yearMemberNumberPair = amortizeFactorContext.getYearMemberNumberPair();
        Pair<String, Long> periodMemberNumberPair = amortizeFactorContext.getPeriodMemberNumberPair();
        // The start year and period are resolved once through the member cache, with the first
        // part of each pair selecting the cache and the second the member, and they are reused for
        // every count.
        MemberBean yearMember = EpbsMemberCacheHelper.get(modelId, yearMemberNumberPair.p1).getMember(yearMemberNumberPair.p2);
        MemberBean periodMember = EpbsMemberCacheHelper.get(modelId, periodMemberNumberPair.p1).getMember(periodMemberNumberPair.p2);
        List<List<Pair<String, String>>> yearPeriodMemberPairListList = new ArrayList<>(amortizeNums.size());
        for (Integer amortizeNum : amortizeNums) {
            // 获取偏移后的年和期间，包括当期
            List<Pair<MemberBean, MemberBean>> offsetMember = EpbsModelCacheHelper.get(modelId)
                    .getOffsetMember(yearMember, periodMember, 0, 1, amortizeNum, true);
            // 获取期间的编码
            List<Pair<String, String>> yearPeriodMemberPairList = new ArrayList<>(offsetMember.size());
            // Only member numbers are kept, as year and period pairs, so the factor maps can be
            // keyed on plain strings.
            offsetMember.forEach(pair -> yearPeriodMemberPairList.add(new Pair<>(pair.p1.getNumber(), pair.p2.getNumber())));
            yearPeriodMemberPairListList.add(yearPeriodMemberPairList);
        }
        return yearPeriodMemberPairListList;
    }

    /**
     * 获取摊销分摊因子行
     */
    List<Row> getFactorRows();

    /**
     * 获取摊销分摊因子上下文
     */
    AmortizeFactorContext getAmortizeFactorContext();

    /**
     * 创建分摊因子数据结构，适用计算引擎
     * k = 年|期间， v = 因子
     */
    List<Map<String, BigDecimal>> createNumberatorMapList();

}
