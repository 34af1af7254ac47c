/*
 * Supplies report-scheme data to report code: the scheme record, its record-dimension map,
 * template groups, main dimension, member ranges, currency pair and business domain. Most lookups
 * go through the scheme cache helper and are wrapped in per-thread caches, so repeated calls in
 * one thread reuse one result. Most methods return an empty collection, zero or null for a zero
 * scheme id instead of looking anything up. The template filter starts from the scheme's templates
 * and removes those whose common-page or filter quotes reject the given report members. It then
 * removes, per main-dimension member, the templates whose quotes reject that member, with each
 * quote turned into a member range item that is asked whether it contains the member id.
 */
package kd.epm.emr.business.report.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.cache.model.ReportSchemeCacheHelper;
import kd.epm.emr.business.report.scheme.ReportSchemeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.ReportThreadCache;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

// 组装账套信息
public class ReportSchemeProvider {

    /**
     * Entity name used to load the scheme record and as the cache region in getCurrencyPair.
     */
    public static final String EMR_RPTSCHEME = "emr_rptscheme";

    public static final String ENTITY = DefaultDimensionEnum.Entity.getNumber();
    public static final String YEAR = DefaultDimensionEnum.Year.getNumber();
    public static final String PERIOD = DefaultDimensionEnum.Period.getNumber();

    /**
     * The thread cache key joins the method name and id with "!", e.g. "loadReportScheme!42", so
     * repeated loads of scheme 42 in one thread can share one record.
     */
    public static DynamicObject loadReportScheme(long schemeId) {
        return (DynamicObject) ThreadCache.get(String.join("!", "loadReportScheme", schemeId + ""),
                () -> BusinessDataServiceHelper.loadSingle(schemeId, EMR_RPTSCHEME));
    }

    /**
     * Cast to LinkedHashMap so callers keep the scheme's dimension order; a zero id gets a fresh
     * empty map.
     */
    public static LinkedHashMap<String/* dimNumber */, String/* memberNumber */> getReportRecordDimMap(long schemeId) {
        if (schemeId != 0) {
            return (LinkedHashMap<String, String>) ReportSchemeCacheHelper.get(schemeId).getReportRecordDimMap();
        }
        return new LinkedHashMap<>(16);
    }

    public static List<Long> getSchemeTemplateGroups(long schemeId) {
        if (schemeId != 0) {
            return ReportSchemeCacheHelper.get(schemeId).getTemplateGroups();
        }
        return new ArrayList<>(16);
    }

    /**
     * A zero id yields null here, while getMainDimId yields 0L, so callers must check each
     * differently.
     */
    public static String getMainDImNum(long schemeId) {

        if (schemeId != 0) {
            return ReportSchemeCacheHelper.get(schemeId).getMainDimNumber();
        }
        return null;
    }

    public static Long getMainDimId(long schemeId) {

        if (schemeId != 0) {
            return ReportSchemeCacheHelper.get(schemeId).getMainDimId();
        }

        return 0L;
    }

    /**
     * 获取账套选择的币别维度与值
     *
     * @param modelId  模型
     * @param schemeId 应用方案
     * @return dimNum与值
     */
    public static Pair<String/* 维度编码 */, String/* 维度成员编码 */> getCurrencyPair(long modelId, long schemeId) {
        // Both ids must be non-zero; otherwise null, the same result as finding no currency
        // dimension.
        if (modelId != 0 && schemeId != 0) {

            // Cached per model and scheme. The first record-dimension entry, in map order, whose
            // key is a currency-type dimension of the model is returned; e.g. map {Entity: E1,
            // Currency: CNY} with currency dims {Currency} gives the pair (Currency, CNY).
            return (Pair<String, String>) EpbsThreadCache.get(EMR_RPTSCHEME, "getCurrencyPair", modelId, schemeId, () -> {
                Set<String> currencyDims = DCLogicHelper.getDimsByDimType(modelId, DimTypeEnum.Currency);
                for (Map.Entry<String, String> entry : ReportSchemeCacheHelper.get(schemeId).getReportRecordDimMap().entrySet()) {
                    if (currencyDims.contains(entry.getKey())) {
                        return Pair.onePair(entry.getKey(), entry.getValue());
                    }
                }
                return null;
            });
        }
        return null;
    }

    public static List<IDimensionMember> getMemberRanges(long schemeId, String dimNumber) {

        // A dimension with no configured range gives a new empty list rather than null, so callers
        // can iterate directly.
        List<IDimensionMember> memberList = getMemberRanges(schemeId).get(dimNumber);
        return memberList == null ? new ArrayList<>(16) : memberList;
    }


    public static Map<String/* dimNumber */, List<IDimensionMember>/* members */> getMemberRanges(long schemeId) {

        // Thread-cached under a key such as "getMemberRanges|42"; an id failing IDUtils.isNotNull
        // gives a fresh empty map.
        if (IDUtils.isNotNull(schemeId)) {
            return (Map<String, List<IDimensionMember>>) ReportThreadCache.getRptScheme(String.join("|", "getMemberRanges", schemeId + ""),
                    () -> ReportSchemeCacheHelper.get(schemeId).getMemberRanges());
        }

        return new HashMap<>(16);
    }


    public static Map<Long/* 主体Id */, Collection<Long>/* 模板 */> getTemplatesFilteredByCommonPage(
            Collection<Long> mainDimMembers, Map<Long/* 维度,成员 */, Long> reportDimMember, Long schemeId, boolean isNeedModify) {
        // 获得主体维度下不同成员下的reportDimMember下可用的模板ID
        Map<Long, Collection<Long>> map = getTemplatesFilteredByCommonPage(mainDimMembers, reportDimMember, schemeId);
        // The thread cache hands back the same map on later calls with the same arguments, so a
        // caller that will modify the result asks for a serialized copy to avoid changing what
        // others read.
        if (isNeedModify) {
            // 这里是做了深拷贝
            return (Map<Long, Collection<Long>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(map));
        }
        return map;
    }

    private static Map<Long, Collection<Long>> getTemplatesFilteredByCommonPage(
            Collection<Long> mainDimMembers, Map<Long/* 维度,成员 */, Long> reportDimMember, Long schemeId) {

        // Cached by the three arguments. Empty main members, empty report members or a null scheme
        // id leave the result empty, and if every template is filtered out no member gets an
        // entry.
        return (Map<Long, Collection<Long>>) EpbsThreadCache.get(mainDimMembers, reportDimMember, schemeId, () -> {

            Map<Long/* 主体Id */, Collection<Long>/* 模板 */> mainDimTemplateIds = new HashMap<>(16);

            if (CollectionUtils.isNotEmpty(mainDimMembers)) {
                Set<Long> templateIds = new HashSet<>(16);
                // 获取所有模板按页引用的上下文
                Map<Long/* 模板ID */, List<TemplateMemberQuote>> quotesGroupByTemplate = new HashMap<>(16);

                if (MapUtils.isNotEmpty(reportDimMember) && IDUtils.isNotNull(schemeId)) {
                    ReportSchemeInfo schemeInfo = ReportSchemeCacheHelper.get(schemeId);
                    Long modelId = schemeInfo.getModelId();
                    // Every template of the scheme is a candidate before filtering.
                    templateIds.addAll(schemeInfo.getTemplateIds());

                    // 获取所有模板 维度-成员 开头部分上下文和筛选
                    Set<TemplateMemberQuote> quotes = (Set<TemplateMemberQuote>) TemplateMemberQuoteServiceImpl.getInstance().queryTemplateMemberQuoteByTemplate(
                                    "emr_tplmemberquote", templateIds,
                                    Sets.newHashSet(
                                            QuoteUseTypeEnum.COMMONPAGE.getValue(),
                                            QuoteUseTypeEnum.FILTER.getValue()))
                            .stream().filter(e -> QuoteTypeEnum.MEMBER.getValue().equals(e.getType())
                                    || QuoteTypeEnum.PROPERTY.getValue().equals(e.getType())).collect(Collectors.toSet());

                    // Quotes on fields whose business-model field has the NEW_FIELD create type
                    // are dropped, so they never restrict a template.
                    quotes.removeIf(e -> isNewCreateField(modelId, e));

                    if (CollectionUtils.isNotEmpty(quotes)) {
                        // 按模板ID分组
                        quotesGroupByTemplate =
                                quotes.stream().collect(Collectors.groupingBy(TemplateMemberQuote::getTemplateId));

                        // Only templates with at least one remaining quote are grouped here;
                        // templates without quotes are never removed.
                        for (Map.Entry<Long/* 模板ID */, List<TemplateMemberQuote>/* 维度-成员上下文  */> entry : quotesGroupByTemplate.entrySet()) {
                            // 拿着外面上下文维度成员的值对模板维度成员上下文进行范围匹配，看是否命中
                            if (!matchDimAndCheckScope(modelId, reportDimMember, entry.getValue())) {
                                templateIds.remove(entry.getKey());
                            }
                        }
                    }

                    // 利用过滤过的模板，筛选模板在不同主体成员下是否可用的内容
                    if (CollectionUtils.isNotEmpty(templateIds)) {

                        Long mainDimId = getMainDimId(schemeId);

                        for (Long memId : mainDimMembers) {
                            // Each main member starts from its own copy of the filtered set, so
                            // removals for one member do not affect another.
                            Collection<Long> tempIds = mainDimTemplateIds.computeIfAbsent(memId, f -> new HashSet<>(templateIds));
                            // 主体下
                            for (Map.Entry<Long/* 模板ID */, List<TemplateMemberQuote>/* 维度-成员上下文  */> entry : quotesGroupByTemplate.entrySet()) {
                                // 拿着外面上下文维度成员的值对模板维度成员上下文进行范围匹配，看是否命中
                                // 主体下的成员的范围是否在定义的范围内
                                if (!matchDimAndCheckScope(modelId, MapInitHelper.ofMap(mainDimId, memId), entry.getValue())) {
                                    // Example: candidates {T1, T2}, T1 quoting only E1 on the main
                                    // dimension, members E1 and E2 give {E1: {T1, T2}, E2: {T2}}.
                                    tempIds.remove(entry.getKey());
                                }
                            }
                            // 主体维度下的所有成员对应可用的模板
                            mainDimTemplateIds.put(memId, tempIds);
                        }
                    }
                }
            }
            return mainDimTemplateIds;
        });
    }

    /**
     * 是否是新字段
     */
    public static boolean isNewCreateField(Long modelId, TemplateMemberQuote e) {
        // A null quote, or one lacking a field id or business-model id, is never treated as a new
        // field.
        if (e != null && IDUtils.isNotNull(e.getFieldId()) && IDUtils.isNotNull(e.getBizModelId())) {
            // 只有是自定义字段才进行判断
            BizModelFieldBean fieldBean = (BizModelFieldBean) RelationModelBeanProvider.getRelationModelBeanById(modelId,
                    e.getBizModelId()).getBizModelDim(e.getFieldId().longValue());
            return fieldBean != null && BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(fieldBean.getCreateType());
        }
        return false;
    }

    /**
     * 先匹配维度
     * 再匹配成员
     *
     * @param modelId   模型ID
     * @param reportDimMem 主体所在成员维度值
     * @param quotes    维度-成员上下文
     * @return 是否匹配正确
     */
    private static boolean matchDimAndCheckScope(
            Long modelId, Map<Long/* 维度,成员 */, Long> reportDimMem, List<TemplateMemberQuote> quotes) {


        // An empty member map or empty quote list counts as a match, so nothing is filtered out.
        if (MapUtils.isNotEmpty(reportDimMem) && CollectionUtils.isNotEmpty(quotes)) {
            // 按 dim 进行分组
            Map<Long, List<TemplateMemberQuote>> groupByDimId = quotes.stream().collect(Collectors.groupingBy(TemplateMemberQuote::getDimensionId));

            for (Map.Entry<Long, Long> entry : reportDimMem.entrySet()) {
                Long dimId = entry.getKey();
                Long memId = entry.getValue();
                // 先匹配维度，再匹配成员
                List<TemplateMemberQuote> dimQuotes;
                // Dimensions the template does not quote impose no limit; e.g. members {D1: M1,
                // D2: M2} against quotes only on D1 check M1 alone, and any quoted dimension that
                // fails rejects the template.
                if ((dimQuotes = groupByDimId.get(dimId)) != null) {
                    if (!matchOneDimMemScope(modelId, dimQuotes, dimId, memId)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Within one dimension the quotes are alternatives: the member passes if any quote's range
     * contains it. Empty quotes or a null model or dimension id give false.
     */
    private static boolean matchOneDimMemScope(Long modelId, List<TemplateMemberQuote> dimQuotes, Long dimId, Long memId) {
        if (CollectionUtils.isNotEmpty(dimQuotes) && IDUtils.isNotNull(modelId) && IDUtils.isNotNull(dimId)) {
            // 从成员配置值到生成成员范围节点
            for (TemplateMemberQuote q : dimQuotes) {

                MemberRangeItem rangeItem;

                // A quote whose range item cannot be built is skipped rather than failing the
                // whole check.
                if ((rangeItem = SpreadMemberHelper.getMemberRangeItem(modelId, q)) != null && rangeItem.isMatch(memId)) {
                    return true;
                }
            }
        }
        return false;
    }


    public static Collection<Long> templateGroupToId(Long modelId, List<Long> groups) {


        if (IDUtils.isNotNull(modelId) &&
                CollectionUtils.isNotEmpty(groups)) {

            // Selects ids of the model's templates whose group is among the given groups;
            // collecting into a set drops duplicates.
            DynamicObjectCollection col = QueryServiceHelper.query("emr_templateentity", "id",
                    new QFilter[]{
                            new QFilter("model", "=", modelId)
                                    .and("group", "in", groups)
                    });

            return col.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }

        // A null model id or empty group list gives an empty set without querying.
        return Collections.emptySet();
    }


    /**
     * 报表维度成员转页面成员
     */
    public static IPageDimensionEntry toPageMemberEntries(long modelId,
                                                          String dimNumber,
                                                          List<IDimensionMember> memberRanges) {


        // Any missing input gives null instead of an entry.
        if (modelId != 0 && StringUtils.isNotEmpty(dimNumber) && CollectionUtils.isNotEmpty(memberRanges)) {

            EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);

            IPageDimensionEntry pEntry = new DefaultPageDimensionEntry();

            pEntry.setDimension(DefaultDimension.loadFromDimensionBean(modelCache.getDimension(dimNumber)));
            pEntry.setMembers(memberRanges);
            // The view id is taken from the first member only, so all members are expected to
            // share one view.
            pEntry.setViewId(memberRanges.get(0).getViewId());

            return pEntry;
        }

        return null;
    }

    /**
     * 获取应用方案下动态维度筛选的值
     *
     * @param modelId   模型ID
     * @param schemeId  应用方案
     * @param dimNumber 动态维度
     * @return 方案范围内匹配的成员ID，无范围时为null
     */
    public static Set<Long> getSchemeScopeMembers(Long modelId, Long schemeId, String dimNumber) {

        // Null means the scheme sets no range for this dimension, which differs from an empty set,
        // returned when ranges exist but match no member.
        if (IDUtils.isNotNull(schemeId) && StringUtils.isNotEmpty(dimNumber)) {

            List<IDimensionMember> memberRanges = getMemberRanges(schemeId.longValue(), dimNumber);

            if (CollectionUtils.isNotEmpty(memberRanges)) {
                Set<Long> scopeMembIds = new HashSet<>(16);

                // Each range is expanded to its matching members and their ids are unioned, so a
                // member covered by two ranges appears once.
                memberRanges.forEach(e ->
                        SpreadMemberHelper.getMemberRangeItem(dimNumber, e, modelId.longValue()).matchItems(m -> scopeMembIds.add(m.getId()))
                );

                return scopeMembIds;
            }
        }
        return null;
    }

    /**
     * 根据方案id获取业务领域
     *
     * @param schemeId 方案id
     * @return 业务领域
     */
    public static Long getBizDomainId(long schemeId) {
        if (schemeId != 0) {
            // Thread-cached under a key such as "42@getBizDomainId"; a zero id returns null
            // without lookup.
            return (Long) ReportThreadCache.getRptScheme(String.join("@", schemeId + "", "getBizDomainId"),
                    () -> ReportSchemeCacheHelper.get(schemeId).getBizDomainId());
        }
        return null;
    }


}
