/*
 * Turns effective-period rows into a display text plus a list of EffectivePeriod values, and
 * expands such a list into a set of "yearId#periodId" keys over the model's main Year and Period
 * dimension members. resolveEffectivePeriod reads either form-entry fields or stored-row fields,
 * depending on the flag. getEffectiveKeys loads both member lists sorted by dseq, builds keys for
 * the APPLICABLE entries through getYearPeriodKeys, then removes the keys built for the EXCEPTION
 * entries. Nothing is kept between calls; each method works only on its own local collections.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.link.EffectivePeriod;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.enums.YearScopeEnum;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

public class EffectiveYearPeriodUtils {

    /**
     * 解析生效期间
     *
     * @param effective
     * @param isF7 UI和后端识别符不同，UI传true；后端传false
     * @return 生效期间描述文本及生效期间列表
     */
    public static Pair<String, List<EffectivePeriod>> resolveEffectivePeriod(DynamicObjectCollection effective, boolean isF7){
        List<EffectivePeriod> effectivePeriods = new ArrayList<>(16);
        StringBuilder periodTxt = new StringBuilder();
        if (effective != null) {
            // UI path: each row holds applytypecol, yearscopecol, yearcol and periodcol, a
            // multi-select collection whose entries carry the period member under fbasedataid; one
            // EffectivePeriod is made per selected period.
            if (isF7){
                effective.forEach(e -> {
                    ApplyTypeEnum applyTypeEnum = ApplyTypeEnum.getByType(e.getString("applytypecol"));
                    YearScopeEnum yearScopeEnum = YearScopeEnum.getByType(e.getString("yearscopecol"));
                    DynamicObject yearDyn = e.getDynamicObject("yearcol");
                    DynamicObjectCollection periods = e.getDynamicObjectCollection("periodcol");
                    periodTxt.append(applyTypeEnum.getNameString());
                    // A row without a year adds no year name to the text and gives 0L year
                    // dimension and member ids.
                    periodTxt.append(yearDyn==null?"":yearDyn.getString("name"));
                    periodTxt.append(yearScopeEnum.getNameString());
                    if (periods != null && !periods.isEmpty()) {
                        periods.forEach(periodCol -> {
                            DynamicObject periodMember = periodCol.getDynamicObject("fbasedataid");
                            effectivePeriods.add(new EffectivePeriod(
                                    yearDyn == null ? 0L : yearDyn.getLong("dimension.id"),
                                    yearDyn == null ? 0L : yearDyn.getLong("id"),
                                    periodMember.getLong("dimension.id"),
                                    periodMember.getLong("id"),
                                    applyTypeEnum,
                                    yearScopeEnum));
                            // Period names are appended with no separator between them; only each
                            // row's segment ends with ';'.
                            periodTxt.append(periodMember.getString("name"));
                        });
                    } else {
                        // With no period chosen, a single entry with period ids 0L is added, and
                        // the text shows the localized all-periods label.
                        effectivePeriods.add(new EffectivePeriod(
                                yearDyn == null ? 0L : yearDyn.getLong("dimension.id"),
                                yearDyn == null ? 0L : yearDyn.getLong("id"),
                                0L,
                                0L,
                                applyTypeEnum,
                                yearScopeEnum));
                        periodTxt.append(ResManager.loadKDString("所有期间", "EffectiveYearPeriodUtils_1",
                                "epm-emr-business", new Object[0]));
                    }
                    periodTxt.append(';');
                });
            } else {
                // Stored-data path: one EffectivePeriod per row, read through the effectiveyear
                // and effectiveperiod references.
                effective.forEach(e -> effectivePeriods.add(new EffectivePeriod(
                        e.getLong("effectiveyear.dimension.id"),
                        e.getLong("effectiveyear.id"),
                        e.getLong("effectiveperiod.dimension.id"),
                        e.getLong("effectiveperiod.id"),
                        ApplyTypeEnum.getByType(e.getString("applytype")),
                        YearScopeEnum.getByType(e.getString("yearscope")))));
                // Rows are grouped by apply type, year scope and year id, so each combination is
                // named once and followed by its periods, e.g. two rows sharing those values give
                // one segment "type+year+scope+P1P2;". groupingBy collects into a HashMap, so
                // segment order need not follow row order.
                Map<String, List<DynamicObject>> groupMap = effective.stream().collect(Collectors.groupingBy(t -> String.join("#", t.getString("applytype"), t.getString("yearscope"), t.getString("effectiveyear.id"))));
                groupMap.forEach((key, group) -> {
                    ApplyTypeEnum applyTypeEnum = ApplyTypeEnum.getByType(group.get(0).getString("applytype"));
                    YearScopeEnum yearScopeEnum = YearScopeEnum.getByType(group.get(0).getString("yearscope"));
                    DynamicObject yearDyn = group.get(0).getDynamicObject("effectiveyear");
                    periodTxt.append(applyTypeEnum.getNameString());
                    periodTxt.append(yearDyn==null?"":yearDyn.getString("name"));
                    periodTxt.append(yearScopeEnum.getNameString());
                    group.forEach(row -> {
                        DynamicObject periodDyn = row.getDynamicObject("effectiveperiod");
                        // A row without a period shows the all-periods label in place of a name.
                        periodTxt.append(periodDyn==null?ResManager.loadKDString("所有期间", "EffectiveYearPeriodUtils_1",
                                "epm-emr-business", new Object[0]):periodDyn.getString("name"));
                    });
                    periodTxt.append(';');
                });
            }
            // Removes the ';' closing the last segment; the check skips an empty text, e.g. from
            // an empty collection.
            if (periodTxt.length() > 0) {
                periodTxt.deleteCharAt(periodTxt.length()-1);
            }
        }
        // A null collection yields an empty text and an empty list.
        return Pair.onePair(periodTxt.toString(), effectivePeriods);
    }

    /**
     * 获取生效期间组合。
     *
     * @param effectivePeriods 申报配置中适用于的生效期间Long+生效期间Long
     * @return 组合键
     * 先按ApplyType过滤，分两场景
     * 1、生效期间为空：年度全部有效期间（生效年度Long+生效期间Long）
     * 2、生效期间不为空：单条直接添加此组合（生效年度Long+生效期间Long）
     * 根据YearScope判断，分三场景
     * 1、全部年度：期间为空==>年度全部有效期间（生效年度Long+生效期间Long），有期间==>全部年度（年度ID+生效期间（Long）
     * 2、大于：期间为空==>大于条件生效年度的所有有效期间，有数据（年度ID+生效期间Long），有期间==>大于条件生效年度的条件生效期间（年度ID+生效期间Long）
     * 3、小于：期间为空==>小于条件生效年度的所有有效期间，有数据（年度ID+生效期间Long），有期间==>小于条件生效年度的条件生效期间（年度ID+生效期间（Long）
     * 4、仅选择年度：期间为空==>包括在year中的所有期间，有数据（年度ID+生效期间Long），有期间==>包括在year中的期间（年度ID+生效期间（Long））
     */
    public static Set<String> getEffectiveKeys(Long modelId, Long bizModelId, List<EffectivePeriod> effectivePeriods){
        Set<String> keys = new HashSet<>(16);
        if (effectivePeriods == null || effectivePeriods.isEmpty()) {
            return keys;
        }
        // Keys are built only from the main Year and Period dimensions of this model and business
        // model; if either is missing, the result is empty.
        DimensionBean yearDim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Year);
        DimensionBean periodDim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Period);
        if (yearDim == null || periodDim == null) {
            return new HashSet<>(16);
        }
        // Members are ordered by dseq; BEFORE and AFTER compare these dseq values to choose years.
        List<MemberBean> yearMemberList = EmrMemberCacheHelper.get(modelId, yearDim.getId()).getMemberCollection()
                .stream().sorted(Comparator.comparing(MemberBean::getDseq)).collect(Collectors.toList());
        List<MemberBean> periodMemberList = EmrMemberCacheHelper.get(modelId, periodDim.getId()).getMemberCollection()
                .stream().sorted(Comparator.comparing(MemberBean::getDseq)).collect(Collectors.toList());

        // 生效
        keys.addAll(getYearPeriodKeys(effectivePeriods.stream().filter(e -> e.getApplyType() == ApplyTypeEnum.APPLICABLE).collect(Collectors.toList()), yearMemberList, periodMemberList));
        // 剔除不生效
        keys.removeAll(getYearPeriodKeys(effectivePeriods.stream().filter(e -> e.getApplyType() == ApplyTypeEnum.EXCEPTION).collect(Collectors.toList()), yearMemberList, periodMemberList));
        // Exceptions win: a key made by both groups is dropped, e.g. APPLICABLE ALLYEAR with no
        // period plus EXCEPTION ONLYSELECT year Y period P leaves every pair except Y#P.
        return keys;
    }

    /**
     * Unions the keys of all entries, each expanded by its year scope; an entry whose period id
     * IDUtils.isNull accepts expands to every period member, and an entry with any other scope
     * adds nothing.
     */
    public static Set<String> getYearPeriodKeys(List<EffectivePeriod> effectivePeriods, List<MemberBean> yearMemberList, List<MemberBean> periodMemberList){
        Set<String> resultKeys = new HashSet<>(16);
        effectivePeriods.forEach(e -> {
            if (e.getYearScope() == YearScopeEnum.ALLYEAR) {
                // ALLYEAR ignores the entry's year id; with no period it yields every year with
                // every period, e.g. 3 years and 12 periods give 36 keys.
                if (IDUtils.isNull(e.getEffectivePeriodId())) {
                    yearMemberList.forEach(yearMember -> periodMemberList.forEach(periodMember -> {
                        resultKeys.add(String.join("#", yearMember.getId().toString(), periodMember.getId().toString()));
                    }));
                } else {
                    yearMemberList.forEach(yearMember -> resultKeys.add(String.join("#", yearMember.getId().toString(), e.getEffectivePeriodId().toString())));
                }
            } else if (e.getYearScope() == YearScopeEnum.ONLYSELECT) {
                if (IDUtils.isNull(e.getEffectivePeriodId())) {
                    // ONLYSELECT uses the entry's year id as given, without looking it up in
                    // yearMemberList.
                    periodMemberList.forEach(periodMember -> resultKeys.add(String.join("#", e.getEffectiveYearId().toString(), periodMember.getId().toString())));
                } else {
                    resultKeys.add(String.join("#", e.getEffectiveYearId().toString(), e.getEffectivePeriodId().toString()));
                }
            } else if (e.getYearScope() == YearScopeEnum.BEFORE) {
                // BEFORE needs the selected year among the members; if it is absent the entry adds
                // no keys. The range includes the selected year itself (dseq <=).
                MemberBean y = yearMemberList.stream().filter(ym -> ym.getId().equals(e.getEffectiveYearId())).findFirst().orElse(null);
                if (y != null) {
                    yearMemberList.stream().filter(ym -> ym.getDseq() <= y.getDseq()).forEach(ym -> {
                        if (IDUtils.isNull(e.getEffectivePeriodId())) {
                            periodMemberList.forEach(periodMember -> resultKeys.add(String.join("#", ym.getId().toString(), periodMember.getId().toString())));
                        } else {
                            resultKeys.add(String.join("#", ym.getId().toString(), e.getEffectivePeriodId().toString()));
                        }
                    });
                }
            } else if (e.getYearScope() == YearScopeEnum.AFTER) {
                MemberBean y = yearMemberList.stream().filter(ym -> ym.getId().equals(e.getEffectiveYearId())).findFirst().orElse(null);
                if (y != null) {
                    // AFTER mirrors BEFORE with dseq >=, so the selected year falls in both
                    // ranges, e.g. years with dseq 1, 2, 3 and selected dseq 2 give years 2 and 3.
                    yearMemberList.stream().filter(ym -> ym.getDseq() >= y.getDseq()).forEach(ym -> {
                        if (IDUtils.isNull(e.getEffectivePeriodId())) {
                            periodMemberList.forEach(periodMember -> resultKeys.add(String.join("#", ym.getId().toString(), periodMember.getId().toString())));
                        } else {
                            resultKeys.add(String.join("#", ym.getId().toString(), e.getEffectivePeriodId().toString()));
                        }
                    });
                }
            }
        });
        return resultKeys;
    }
}
