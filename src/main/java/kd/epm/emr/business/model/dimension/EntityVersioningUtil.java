/*
 * Filters unit dimension members down to those whose organization version is in effect for a given
 * period and year, and orders members that share a number. filterEntityByVersion resolves the
 * period's date range. For each id, it picks the earliest change record covering the period end
 * and checks that record's change type against the period start; members with no records pass.
 * When the param's sorted dictionary is on, each passing member's record is stored there by number
 * and id. sortOrgByChangeType reads that table, so on the same param it only yields results after
 * a filter call has filled it.
 */
package kd.epm.emr.business.model.dimension;

import com.google.common.collect.Table;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.common.invest.ChangeEnum;
import kd.epm.emr.common.model.bean.EntityChangeRd;
import kd.epm.emr.common.model.cache.EntityChangeCache;
import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PeriodBaseMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.collection.AllParentMemIterable;
import kd.epm.epdm.business.di.util.CollectionUtil;

/**
 * @description：模型中的单位维成员版本会变更，特此提供一个成员生效版本过滤方法
 */
public class EntityVersioningUtil {

    /**
     * 业务生效日期升序比较器
     */
    private static final Comparator<EntityChangeRd> BUSINESS_EFFECTIVE_DATE_COMPARATOR =
            Comparator.comparing(
                    EntityChangeRd::getBizEffDate,
                    Comparator.nullsLast(Comparator.naturalOrder())
            );

    /**
     * 根据组织（单位）的变更和满足条件的单位生效
     *
     * @param param
     *            过滤参数
     * @param entityIds
     *            待过滤的单位维id
     * @return entityIds中满足生效的单位结合
     */
    public static Set<Long> filterEntityByVersion(FilterOrgStructParam param, Collection<Long> entityIds) {
        // Empty input returns a new mutable set before the param is validated, so validation only
        // happens for non-empty input.
        if (CollectionUtils.isEmpty(entityIds)) {
            return new HashSet<>(16);
        }
        validateParameters(param);
        long modelId = param.getModelId();
        long entityDimensionId = param.getEntityDimensionId();
        PeriodBaseMemberBean periodMember = getPeriodMember(param);
        Pair<Date, Date> dateRange = getValidDateRange(periodMember, param);
        // If either end of the period's date range is missing, nothing counts as effective and an
        // immutable empty set is returned, unlike the mutable set above.
        if (dateRange == null) return Collections.emptySet();

        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, entityDimensionId);
        Map<Long, ChangeTypeModel> changeModelMap = InvChangeTypeHelper.getChangeTypeModels(modelId);
        // Change records come from a cache keyed only by the entity dimension id, not by model.
        EntityChangeCache entityChangeCache = EntityChangeCacheHelper.get(param.getEntityDimensionId());

        // A LinkedHashSet keeps the input order of the ids that pass. As a side effect, each
        // passing member may be written into the param's sorted dictionary.
        Set<Long> effectiveEntities = entityIds.stream()
                .filter(entityId -> isEntityEffective(
                        param, memberCache.getMember(entityId),
                        entityChangeCache.getEntityChangeRdList(entityId),
                        dateRange.p1, dateRange.p2,
                        changeModelMap
                ))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // 处理子节点
        if (param.isAutoDelChild()) processInvalidChildren(effectiveEntities, entityIds, memberCache);
        return effectiveEntities;
    }

    // --- 私有工具方法 ---

    private static void validateParameters(FilterOrgStructParam param) {
        // A null param or period member fails fast with a NullPointerException carrying a
        // localized message; the year member is not checked here.
        Objects.requireNonNull(param, ResManager.loadKDString("FilterOrgStructParam不能为空", "EntityVersioningUtil_1", "epm-emr-business", new Object[0]));
        Objects.requireNonNull(param.getPeriodMember(), ResManager.loadKDString("期间成员不能为空", "EntityVersioningUtil_2", "epm-emr-business", new Object[0]));
    }

    private static Pair<Date, Date> getValidDateRange(PeriodBaseMemberBean periodMember, FilterOrgStructParam param) {
        // The period member gives the dates for the chosen year; null is returned unless both ends
        // exist.
        Pair<Date, Date> dateRange = periodMember.getStartAndEndDate(param.getYearMember());
        return dateRange.p1 != null && dateRange.p2 != null ? dateRange : null;
    }

    private static boolean isEntityEffective(
            FilterOrgStructParam param,
            MemberBean memberBean,
            List<EntityChangeRd> changeRecords,
            Date periodStart,
            Date periodEnd,
            Map<Long, ChangeTypeModel> changeModelMap
    ) {
        // Ids missing from the member cache are dropped.
        if (memberBean == null) return false;
        // A member with no change records is effective for any period. When the dictionary is on,
        // it is recorded with the param's initial change record.
        if (CollectionUtils.isEmpty(changeRecords)) {
            if (param.isOpenSortedDictionary()) {
                param.getSortedDictionary().put(memberBean.getNumber(), memberBean.getId(), param.getInitEntityChangeRd());
            }
            return true;
        }

        // 处理有变更记录的单位
        return handleExistingEntity(param, memberBean, changeRecords, periodStart, periodEnd, changeModelMap);
    }

    private static boolean handleExistingEntity(
            FilterOrgStructParam param,
            MemberBean memberBean,
            List<EntityChangeRd> records,
            Date periodStart,
            Date periodEnd,
            Map<Long, ChangeTypeModel> changeModelMap
    ) {
        // Records are sorted by business effective date ascending, with null dates last. The first
        // record whose inclusive effective-to-expiry span contains the period end decides the
        // result. Example: record A runs from day 1 to day 10, record B from day 11 with no
        // expiry, and the period ends on day 15; A sorts first but fails the range, so B decides.
        // If no record covers the period end, the member is not effective.
        return records.stream()
                .sorted(BUSINESS_EFFECTIVE_DATE_COMPARATOR)
                .filter(record -> isWithinEffectiveRange(record.getBizEffDate(), record.getBizExpDate(), periodEnd))
                .findFirst() // 取排序第一条，这里取最早的那条业务生效的数据
                .map(record -> validateChangeType(param, memberBean, record, periodStart, changeModelMap))
                .orElse(false);
    }

    private static boolean validateChangeType(
            FilterOrgStructParam param,
            MemberBean memberBean,
            EntityChangeRd record,
            Date periodStart,
            Map<Long, ChangeTypeModel> changeModelMap
    ) {
        // A change type id not found among the model's change types makes the record fail. Only
        // records that pass are stored in the dictionary.
        ChangeTypeModel changeModel = changeModelMap.get(record.getChangeTypeId());
        boolean isCorrect = changeModel != null &&
                isCorrectOrgVersion(periodStart, record.getBizEffDate(), changeModel.change());

        if (isCorrect && param.isOpenSortedDictionary()) {
            param.getSortedDictionary().put(memberBean.getNumber(), memberBean.getId(), record);
        }
        return isCorrect;
    }

    private static boolean isWithinEffectiveRange(Date start, Date end, Date target) {
        // All three dates go through DateTimeUtils.normalizeDate before comparing. A null start or
        // end leaves that side open, and both bounds are inclusive.
        Date normStart = DateTimeUtils.normalizeDate(start);
        Date normEnd = DateTimeUtils.normalizeDate(end);
        Date normTarget = DateTimeUtils.normalizeDate(target);
        return (normStart == null || normStart.compareTo(normTarget) <= 0) &&
                (normEnd == null || normTarget.compareTo(normEnd) <= 0);
    }

    /**
     * 判断期间版本和组织版本是否对应
     *
     * @param periodStart
     *            期间开始时间
     * @param effectiveDate
     *            单位生效时间，可以为null
     * @param changeType
     *            变更类型
     * @return
     */
    private static boolean isCorrectOrgVersion(Date periodStart, Date effectiveDate, String changeType) {
        // Without an effective date the version always matches.
        if (effectiveDate == null) {
            return true;
        }
        // For a disable change, the version holds only while the period starts on or before the
        // effective date.
        if (ChangeEnum.Disable.getIndex().equals(changeType)) {
            // 停用 比较大小
            return periodStart.compareTo(effectiveDate) <= 0;
        }
        // For a decrease change only years are compared. Example: with an effective date in year
        // 5, a period starting in year 5 gives 0 and passes, while one starting in year 6 gives 1
        // and fails.
        if (ChangeEnum.Decrease.getIndex().equals(changeType)) {
            // 缩表 比较年
            return DateTimeUtils.getYear(periodStart) - DateTimeUtils.getYear(effectiveDate) <= 0;
        }
        // Any other change type matches.
        return true;
    }

    /**
     * 处理无效数据的子节点
     * 如果父节点被停用了，前端树形结构展示是不带子节点的，但如果获取子节点，仍能拿到结果，后续使用组织过滤时，剔除父节点的时候，子节点也要剔除，否则后续接口报错（源头剔除父节点，根据父节点获取下层节点时，获取不到）
     *
     * @param effectiveEntities
     * @param allEntities
     * @param memberCache
     */
    public static void processInvalidChildren(Set<Long> effectiveEntities, Collection<Long> allEntities, EpbsMemberCache memberCache) {
        // Each id that failed the filter but is still in the member cache contributes all its
        // descendants. Those descendants are removed even if they passed on their own.
        // effectiveEntities is changed in place, so it must be mutable.
        Set<Long> invalidChildren = allEntities.stream()
                .filter(id -> !effectiveEntities.contains(id))
                .map(memberCache::getMember)
                .filter(Objects::nonNull)
                .flatMap(member -> member.getAllChildren().stream())
                .map(BaseBean::getId)
                .collect(Collectors.toSet());
        effectiveEntities.removeAll(invalidChildren);
    }


    /**
     * 从参数中提取期间信息
     */
    private static PeriodBaseMemberBean getPeriodMember(FilterOrgStructParam param) {
        // The period member's base bean must be a PeriodBaseMemberBean, otherwise the cast throws
        // ClassCastException.
        return (PeriodBaseMemberBean) param.getPeriodMember().getBaseMemberBean();
    }

    /**
     * 按照组织的变更类型排序，剔除重复的组织
     *
     * @param param
     *            参数
     * @param parentId
     *            父节点，如果为空，处理该期间和场景的全部组织
     * @param effectOrg
     *            有效的组织范围
     * @param onlyOutMutiOrg
     *            结果（Map<String, Set<Long>> sortedOrgMap）中剔除多个组织只有一个组织的数据
     * @return
     */
    public static Map<String, Set<Long>> sortOrgByChangeType(FilterOrgStructParam param, Long parentId, Collection<Long> effectOrg, boolean onlyOutMutiOrg) {
        // An empty map is returned when the dictionary is off or empty, or when no effective orgs
        // are given.
        if (!param.isOpenSortedDictionary() || CollectionUtil.isEmpty(effectOrg) || param.getSortedDictionary().isEmpty()) {
            return new HashMap<>();
        }

        Table<String, Long, EntityChangeRd> sortedDictionary = param.getSortedDictionary();
        Map<String, Set<Long>> sortedOrgMap = new HashMap<>(16);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(param.getModelId(), param.getEntityDimensionId());
        Map<Long, ChangeTypeModel> changeModelMap = InvChangeTypeHelper.getChangeTypeModels(param.getModelId());
        // 可能要剔除部分组织
        Collection<Long> realEffectOrg;
        // With no parent, all given orgs take part. With a parent, only its descendants among them
        // do. The parent's own dictionary row is put into the result unfiltered and unsorted, and
        // a later loop pass for the same number can replace it.
        if (parentId == null) {
            realEffectOrg = effectOrg;
        } else {
            // parentId must exist in the member cache, since its children are read directly.
            MemberBean parentMemberBean = epbsMemberCache.getMember(parentId);
            Set<Long> allChildren = parentMemberBean.getAllChildren().stream().map(BaseBean::getId).collect(Collectors.toSet());
            realEffectOrg = effectOrg.stream().filter(allChildren::contains).collect(Collectors.toSet());
            if (sortedDictionary.containsRow(parentMemberBean.getNumber()) && !sortedDictionary.row(parentMemberBean.getNumber()).isEmpty()) {
                sortedOrgMap.put(parentMemberBean.getNumber(), new HashSet<>(sortedDictionary.row(parentMemberBean.getNumber()).keySet()));
            }
        }

        // Each dictionary row groups the ids sharing one member number; these duplicates are what
        // this loop orders.
        for (String memNum : sortedDictionary.rowKeySet()) {
            Map<Long, EntityChangeRd> resultMap = sortedDictionary.row(memNum);
            if (resultMap.isEmpty()) {
                continue;
            }
            Set<Long> sortedOrgSet;
            // A single-id row is kept only if that id is in scope, and the row's own key set is
            // then used as the value.
            if (resultMap.size() == 1) {
                // 只获取满足条件的组织
                if (resultMap.keySet().stream().noneMatch(realEffectOrg::contains)) {
                    continue;
                }
                sortedOrgSet = resultMap.keySet();
            } else {
                // resultMap中有多个成员
                sortedOrgSet = resultMap.entrySet().stream()
                        .filter(p -> realEffectOrg.contains(p.getKey()))
                        .sorted((p1, p2) -> {
                            // 最大只比到parentId这一层
                            int result = compareEntityChangeRd(p1.getValue(), p2.getValue(), changeModelMap);
                            // On a tie, p2's ancestors are walked upward. Whenever an ancestor's
                            // number matches one of p1's ancestors, the dictionary records of that
                            // pair are compared. The walk stops at the first non-tie, at the root,
                            // or on reaching parentId. A remaining tie puts the lower getLevel
                            // first. Example: two ids with equal dates and seqs under parents X
                            // and Y sharing a number are ordered by the records of X and Y.
                            if (result == 0) {
                                MemberBean p1Node = epbsMemberCache.getMember(p1.getKey());
                                MemberBean p2Node = epbsMemberCache.getMember(p2.getKey());
                                Map<String, MemberBean> p1ParentMap = new AllParentMemIterable().getMemberIdList(epbsMemberCache.getMember(p1.getKey()))
                                        .stream().map(epbsMemberCache::getMember).collect(Collectors.toMap(BaseBean::getNumber, bean -> bean));
                                // 比较父节点
                                MemberBean p2ParNode = p2Node;
                                do {
                                    p2ParNode = p2ParNode.getParent();
                                    if (p2ParNode != null) {
                                        MemberBean p1ParNode = p1ParentMap.get(p2ParNode.getNumber());
                                        if (p1ParNode != null) {
                                            // 比较父节点
                                            EntityChangeRd p1Prior = sortedDictionary.get(p1ParNode.getNumber(), p1ParNode.getId());
                                            EntityChangeRd p2Prior = sortedDictionary.get(p2ParNode.getNumber(), p2ParNode.getId());
                                            result = compareEntityChangeRd(p1Prior, p2Prior, changeModelMap);
                                        }
                                    }
                                } while (result == 0 && p2ParNode != null && !p2ParNode.getId().equals(parentId));
                                result = result == 0 ? Integer.compare(p1Node.getLevel(), p2Node.getLevel()) : result;
                                return result;
                            }
                            return result;
                        })
                        .map(Map.Entry::getKey)
                        .collect(LinkedHashSet::new, HashSet::add, AbstractCollection::addAll)
                ;
            }
            // Empty results are dropped. With onlyOutMutiOrg, single-id results are dropped too,
            // leaving only numbers still shared by several orgs.
            if (!CollectionUtil.isEmpty(sortedOrgSet)) {
                if (sortedOrgSet.size() == 1 && onlyOutMutiOrg) {
                    continue;
                }
                sortedOrgMap.put(memNum, sortedOrgSet);
            }
        }
        return sortedOrgMap;
    }

    /**
     * 比较两个实体的变更记录
     * 规则： 生效日期升序，变更类型序号升序，空值排在后面
     */
    public static int compareEntityChangeRd(EntityChangeRd p1,
                                            EntityChangeRd p2,
                                            Map<Long, ChangeTypeModel> changeModelMap) {
        // Null records sort last, then null effective dates sort last; dates are compared after
        // normalization.
        if (p1 == null && p2 == null) return 0;
        if (p1 == null) return 1;
        if (p2 == null) return -1;

        if (p1.getBizEffDate() == null && p2.getBizEffDate() == null) return 0;
        if (p1.getBizEffDate() == null) return 1;
        if (p2.getBizEffDate() == null) return -1;
        int result = DateTimeUtils.normalizeDate(p1.getBizEffDate()).compareTo(DateTimeUtils.normalizeDate(p2.getBizEffDate()));
        // Equal dates fall back to the change type's seq, smaller first, with unknown types last.
        // Example: equal dates with seqs 2 and 1 give 1, so p2 sorts first.
        if (result == 0) {
            // 生效日期相等的时候，看顺序号，小的放到前面
            ChangeTypeModel p1ChangeTypeModel = changeModelMap.get(p1.getChangeTypeId());
            ChangeTypeModel p2ChangeTypeModel = changeModelMap.get(p2.getChangeTypeId());
            if (p1ChangeTypeModel == null && p2ChangeTypeModel == null) return 0;
            if (p1ChangeTypeModel == null) return 1;
            if (p2ChangeTypeModel == null) return -1;
            result = Integer.compare(p1ChangeTypeModel.seq(), p2ChangeTypeModel.seq());
        }
        return result;
    }
}
