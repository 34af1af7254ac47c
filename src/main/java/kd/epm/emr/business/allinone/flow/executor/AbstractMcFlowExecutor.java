/*
 * Runs a consolidation flow submit for a selected set of organisations, one hierarchy level at a
 * time. doSubmit stores the execution context and business-model domain, expands each selected
 * organisation through its member range, keeps only organisations valid for the scenario, year and
 * period, and groups them by level. Levels run from the highest level number down; for each, init
 * clears the per-group state, then check and doSave run and both results join one combined
 * ResultBox. queryFlowMap, collectFlowDataId and getShareMembersWithSelf read the ctx and
 * domainBean set by doSubmit, so they only work once it has started.
 */
package kd.epm.emr.business.allinone.flow.executor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.business.allinone.flow.McFlowDetail;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;

/**
 * 流程控制接口实现类
 */
public class AbstractMcFlowExecutor implements IMcFlowExecutor {

    /**
     * 工作流提交上下文
     */
    protected McFlowExecuteContext ctx;

    /**
     * 流程状态集合（key:组织id,value:流程控制数据）
     */
    protected Map<Long, McFlow> controlFlowMap = new HashMap<>(16);

    /**
     * 有效组织id集合
     */
    protected Set<Long> effectiveOrgIds = new HashSet<>(16);

    /**
     * 需要更新状态的流程id集合
     */
    protected Set<Long> needUpdateFlowIds = new HashSet<>(16);

    /**
     * 需要锁操作的组织id集合(不允许流程操作的组织)
     */
    protected Map<Long, Set<Long>> lockOrgIds = new HashMap<>(16);

    /**
     * Organisation number to currency number pairs gathered by collectFlowDataId; a HashMultimap
     * drops repeated pairs, and init does not clear it, so it accumulates across all level groups
     * of one submit.
     */
    protected Multimap<String, String> orgCurSuccessMap = HashMultimap.create();
    /**
     * Set in doSubmit from the model cache; getShareMembersWithSelf reads its view ids for the
     * entity dimension.
     */
    protected BizModelDomainBean domainBean;

    /**
     * 提交入口（按组织层级从下到上逐组初始化、校验并保存）
     */
    @Override
    public ResultBox doSubmit(McFlowExecuteContext mcContext) {
        this.ctx = mcContext;
        this.domainBean = EmrModelCacheHelper.get(mcContext.getFlowContext().getModelId())
                .getBizModelDomainById(mcContext.getFlowContext().getDomainId());
        ResultBox result = ResultBox.of();
        Map<Integer, Set<MemberBean>> groupEntity = groupEntityByLevel();
        LinkedHashMap<Integer, Set<MemberBean>> sortGroupMap = sortGroup(groupEntity);
        // Example: levels 1, 2 and 3 are processed as 3, then 2, then 1, and init runs first so
        // each group starts with empty flow, organisation, update and lock collections.
        sortGroupMap.forEach((l, d) -> {
            init(d);
            ResultBox checkResult = check(d);
            ResultBox saveResult = doSave();
            // Check messages are appended after the save messages of the same group before joining
            // the overall result.
            saveResult.append(checkResult);
            result.append(saveResult);
        });
        return result;
    }

    /**
     * Clears the four per-group collections; an override that skips this would still see the
     * previous level's entries.
     */
    protected void init(Set<MemberBean> beans) {
        this.controlFlowMap.clear();
        this.effectiveOrgIds.clear();
        this.needUpdateFlowIds.clear();
        this.lockOrgIds.clear();
    }



    /**
     * Returns an empty result here, so without an override a group reports nothing.
     */
    protected ResultBox check(Set<MemberBean> beans) {
        return ResultBox.of();
    }


    protected ResultBox doSave() {
        return ResultBox.of();
    }


    /**
     * Orders levels by key descending into a LinkedHashMap so iteration keeps that order; keys
     * come from a map, so the merge function never fires. Null input throws
     * IllegalArgumentException.
     */
    protected LinkedHashMap<Integer, Set<MemberBean>> sortGroup(Map<Integer, Set<MemberBean>> groupEntity) {
        if (groupEntity == null) {
            throw new IllegalArgumentException("groupEntity cannot be null.");
        }
        return groupEntity.entrySet()
                .stream()
                .sorted(Map.Entry.<Integer, Set<MemberBean>>comparingByKey().reversed())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    }

    /**
     * 组织按层级分组
     */
    private Map<Integer, Set<MemberBean>> groupEntityByLevel() {
        // Resolves the view of the flow context's entity member, which then scopes every selected
        // organisation's range.
        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(ctx.getFlowContext().getModelId(), ctx.getFlowContext().getEntityDim().p1);
        MemberBean memberBean = emrMemberCache.getMember(ctx.getFlowContext().getEntityMember().p1);
        Map<Integer, Set<Long>> orgLevelMap = new HashMap<>(16);
        // Each selected id is expanded by the context's range type with the flag set to true;
        // every matched member is filed under its level, and the sets merge ids reached from
        // several selections.
        ctx.getOrgSet().forEach(memberId -> new MemberRangeItem(ctx.getFlowContext().getModelId(),
                ctx.getFlowContext().getEntityDim().p1,
                memberBean.getViewId(),
                memberId,
                ctx.getRangeEnum(),
                true
        ).matchItems(item -> {
            MemberBean member = emrMemberCache.getMember(Long.valueOf(item.getId()));
            orgLevelMap.computeIfAbsent(member.getLevel(), v -> new HashSet<>()).add(member.getId());
        }));

        Set<Long> allOrgs = orgLevelMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        FilterOrgStructParam param = new FilterOrgStructParam(ctx.getFlowContext().getModelId(),
                ctx.getFlowContext().getEntityDim().p1,
                ctx.getFlowContext().getSceneMemberBean(),
                (YearMemberBean) ctx.getFlowContext().getFyMemberBean(),
                ctx.getFlowContext().getPeriodMemberBean());
        // Children are not removed automatically while filtering, so each organisation is judged
        // on its own version validity.
        param.setAutoDelChild(false);
        Set<Long> effectOrgSet = EntityVersioningUtil.filterEntityByVersion(param, new ArrayList<>(allOrgs));

        Map<Integer, Set<MemberBean>> result = new HashMap<>(16);
        orgLevelMap.forEach((k, set) -> {
            Set<MemberBean> memberBeanSet = new HashSet<>(16);
            set.forEach(orgId -> {
                if (effectOrgSet.contains(orgId)) {
                    memberBeanSet.add(emrMemberCache.getMember(orgId));
                }
            });
            // Levels left with no valid organisation are dropped, so doSubmit never runs a group
            // for an empty set.
            if (!memberBeanSet.isEmpty()) {
                result.put(k, memberBeanSet);
            }
        });

        return result;
    }


    protected Map<Long, McFlow> queryFlowMap(Set<Long> orgIds) {
        // Builds the query with bizModelId 0 and then sets the real one from the context; the
        // currency passed is the second part of the context's pc currency pair.
        McFlowContext queryCtx = McFlowServiceHelper.buildFlowContext(ctx.getFlowContext().getModelId(),
                ctx.getFlowContext().getDomainId(),
                0L,
                ctx.getFlowContext().getScene().p1,
                ctx.getFlowContext().getYear().p1,
                ctx.getFlowContext().getPeriod().p1,
                ctx.getFlowContext().getEntityDim().p1,
                ctx.getFlowContext().getEntityMember().p1,
                ctx.getFlowContext().getPcCurrency().p2);
        queryCtx.setBizModelId(ctx.getFlowContext().getBizModelId());
        queryCtx.setEntityIds(orgIds);
        // Results are keyed by entity member id; if two rows share an entity, the first one is
        // kept.
        return McFlowServiceHelper.queryMergeFlowData(queryCtx)
                .stream()
                .collect(Collectors.toMap(k -> k.getEntityMember().getId(), v -> v, (v1, v2) -> v1));
    }

    /**
     * 收集需要更新的流程数据id
     *
     * @param detail                流程参数
     */
    protected void collectFlowDataId(Set<Long> needUpdateFlowDataIds, McFlowDetail detail) {
        if (detail == null) {
            return;
        }
        // EC submits take the EC data row and others the PC row; a detail without that row
        // contributes nothing.
        DynamicObject data = ctx.isEC() ? detail.getEcData() : detail.getPcData();
        if (data != null) {
            needUpdateFlowDataIds.add(data.getLong("id"));
            // Also records which currency succeeded for this organisation number.
            orgCurSuccessMap.put(data.getString("orgnumber"), data.getString("currencynumber"));
        }
    }

    protected Set<MemberBean> getShareMembersWithSelf(EpbsMemberCache memberCache, MemberBean member) {
        // Only members whose view is among the domain's views for the entity dimension survive the
        // final filter.
        List<Long> viewIds = domainBean.getDimViewIds(ctx.getFlowContext().getEntityDim().p1);
        List<MemberBean> shareMembers = new ArrayList<>(memberCache.getShareMembers(member));
        // A shared member adds its referenced base member instead of itself, so the base member is
        // included either way; null members are removed by the filter.
        if (member.isShare()) {
            shareMembers.add(memberCache.getMember(member.getRefMemberId()));
        } else {
            shareMembers.add(member);
        }
        return shareMembers
                .stream()
                .filter(shareMember -> shareMember != null && viewIds.contains(shareMember.getViewId()))
                .collect(Collectors.toSet());
    }
}
