/*
 * Signs back organizations' summary flows and releases the data locks taken for them. init gathers
 * the selected members, their shared members and, depending on currency, the parents of those
 * members. It keeps only the ids valid for the context's scene, year and period, then loads their
 * flows into controlFlowMap. check reads that map and effectiveOrgIds, so init must run first. It
 * tests each member and records the flow data ids to update in needUpdateFlowIds and the
 * organizations to unlock in lockOrgIds. doSave then writes the new status, unlocks those
 * organizations and hands over to the superclass.
 */
package kd.epm.emr.business.allinone.flow.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.allinone.flow.McStatus;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.allinone.enums.MergeMessage;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.invest.MergeDataSourceEnum;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * @Description 汇总流程签回
 */
public class BackFlowExecutor extends AbstractMcFlowExecutor {


    /**
     * Each selected member contributes itself and its shared members, plus parents chosen by the
     * EC or PC rule below, so that check can later find flows for parents and shared members
     * without another query.
     */
    @Override
    protected void init(Set<MemberBean> beans) {
        super.init(beans);
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(ctx.getFlowContext().getModelId(),
                ctx.getFlowContext().getEntityDim().p1);
        Set<Long> orgIds = beans.stream().map(BaseBean::getId).collect(Collectors.toSet());
        beans.forEach(m -> {
            //共享组织
            Set<MemberBean> shareMembers = getShareMembersWithSelf(memberCache, m);
            // p2 of the currency pair is the PC currency number used by the parent test below; the
            // EC branch ignores it.
            String pc = McFlowServiceHelper.getECPCCurrencyNum(ctx.getFlowContext().getPcCurrency().p2, m).p2;
            // In EC mode every shared member and its parent are added regardless of currency.
            if (ctx.isEC()) {
                shareMembers.forEach(s -> {
                    orgIds.add(s.getParentId());
                    orgIds.add(s.getId());
                });
            } else {
                //签回检查父组织本币建模，本部只找父组织，共享组织找父和自己
                //判断本部共享逻辑
                shareMembers.forEach(s -> {
                    // The shared member is always added, but its parent only when pc is "NONE" or
                    // equals the parent's default currency number. For example, pc X with a parent
                    // currency of X adds the parent, while a parent currency of Y does not.
                    orgIds.add(s.getId());
                    //先判断是不是本部，沿用之前的逻辑
                    if (!pc.equals("NONE")) {
                        //本币
                        if(s.getParent() == null || s.getParent().getDefCurrencyBean() == null) {
                            // Returning from the lambda skips only this shared member's parent, so
                            // a parent with no default currency is never added on the PC path.
                            return;
                        }
                        if (s.getParent().getDefCurrencyBean().getNumber().equals(pc)) {
                            orgIds.add(s.getParentId());
                        }
                    } else {
                        orgIds.add(s.getParentId());
                    }
                });
            }
        });
        //消除空值
        orgIds.removeIf(Objects::isNull);
        // 有效性过滤
        FilterOrgStructParam param = new FilterOrgStructParam(ctx.getFlowContext().getModelId(),
                ctx.getFlowContext().getEntityDim().p1,
                ctx.getFlowContext().getSceneMemberBean(),
                (YearMemberBean) ctx.getFlowContext().getFyMemberBean(),
                ctx.getFlowContext().getPeriodMemberBean());
        // 只校验自己
        param.setAutoDelChild(false);
        // Auto-deleting children is turned off, so only the listed ids themselves are judged by
        // version validity; the set is passed as a new list.
        Set<Long> effectOrgs = EntityVersioningUtil.filterEntityByVersion(param, new ArrayList<>(orgIds));
        //无效的组织不用查询流程
        orgIds.removeIf(id -> !effectOrgs.contains(id) || id==0);
        // Ids filtered out here get no entry in controlFlowMap, so check treats their flows as
        // absent.
        effectiveOrgIds = orgIds;
        controlFlowMap = queryFlowMap(orgIds);
    }

    /**
     * Runs the gates for each member in order: write permission, already succeeded, flow
     * submitted, then the currency and parent rules. The first gate that fails adds a tip or an
     * error and moves to the next member. Members that pass have their flow data ids and
     * organization collected.
     */
    @Override
    protected ResultBox check(Set<MemberBean> beans) {
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(ctx.getFlowContext().getModelId(),
                ctx.getFlowContext().getEntityDim().p1);
        ResultBox resultBox = ResultBox.of();
        // Despite the variable name, the permission context is built with the WRITE permission
        // type.
        PermContext readPermCtx = new EpbsPermContext(ctx.getFlowContext().getModelId(), DataPermTypeEnum.WRITE);
        Set<Long> checkPassFlowDataIds = new HashSet<>(16);
        for (MemberBean bean : beans) {           
            // True only when the member has a loaded flow and that flow carries the merge flag.
            boolean isCurMemberMerge = controlFlowMap.containsKey(bean.getId())&&controlFlowMap.get(bean.getId()).isMergeFlag();
            Pair<String, String> currencyPair = McFlowServiceHelper.getECPCCurrencyNum(ctx.getFlowContext().getPcCurrency().p2, bean);
            McFlow mcFlow = controlFlowMap.get(bean.getId());
            if (!DimPermFactory.getInstance().check(readPermCtx, ctx.getFlowContext().getEntityDimBean().getNumber(), bean.getId())) {
                resultBox.addError(String.format(MergeMessage.NONE_PERM.getText(), bean.getNumber()));
                continue;
            }           
            if (ctx.isEC()) {
                // Members already recorded as succeeded for their EC currency (p1) are skipped
                // with no message.
                if (orgCurSuccessMap.containsEntry(bean.getNumber(), currencyPair.p1)) {
                    continue;
                }
                // Only a flow whose EC flow is submitted can be signed back; a member with no
                // loaded flow gets the same tip.
                if (mcFlow == null || !mcFlow.getMcFlowStatus().getFlow().isFlowSubmit()) {
                    resultBox.addTip(String.format(MergeMessage.EC_FLOW_IN_PROCESS.getText(), bean.getNumber()));
                    continue;
                }
                //如果有上级组织，要求已经做过本部签回
                if(bean.getParent() != null) {
                	// Collects the PC currency numbers of the checked members whose PC flow is
                	// already submitted.
                	Set<String> submittedCurrency = getNeedCheckMembers(memberCache, bean).stream()
                            .filter(s -> controlFlowMap.containsKey(s.getId())&&(controlFlowMap.get(s.getId()).getMcFlowStatus().getPcFlow().isFlowSubmit()))
                            .map(s -> McFlowServiceHelper.getECPCCurrencyNum(ctx.getFlowContext().getPcCurrency().p2, s).p2)
                            .collect(Collectors.toSet());
                    // The check passes when nothing is submitted, or exactly one currency is
                    // submitted and it equals this member's EC currency. For example, {X} with an
                    // EC currency of X passes, while {X, Y} or {Y} fails and lists the submitted
                    // currencies.
                    if (!submittedCurrency.isEmpty()&&(submittedCurrency.size()!=1 || !submittedCurrency.contains(currencyPair.p1))) {
                        resultBox.addError(String.format(MergeMessage.NEED_PCBACK.getText(), bean.getNumber(),String.join(",",submittedCurrency)));
                        continue;
                    }
                }
                //汇总节点, 父汇总不能提交
                if (isCurMemberMerge) {
                	// Gathers the numbers of effective parents of the checked members whose flow
                	// has data source SIRpt and whose EC flow is submitted. A member with any such
                	// parent is refused.
                	Set<String> submittedParents = getNeedCheckMembers(memberCache, bean).stream()
                            .filter(s ->s.getParentId() != null && effectiveOrgIds.contains(s.getParentId()))
                            .map(s -> controlFlowMap.get(s.getParentId()))
                            .filter(f-> f.getMergeDataSource() == MergeDataSourceEnum.SIRpt)
                            .filter(f -> f.getMcFlowStatus().getFlow().isFlowSubmit())                            
                            .map(f -> f.getEntityMember().getNumber()).collect(Collectors.toSet());
                    if (!submittedParents.isEmpty()) {
                        resultBox.addError(String.format(MergeMessage.PARENT_HASSUBMIT.getText(), bean.getNumber(),String.join(",",submittedParents)));
                        continue;
                    }
                }
            } else {
                // 控制校验跳过父组织，说明已经过了本币检查直接过
                if (bean.getParent() == null) {
                    // On the PC path a root member cannot be signed back and only gets a tip.
                    resultBox.addTip(String.format(MergeMessage.ROOT_CANTPC.getText(), bean.getNumber()));
                    continue;
                }
                // On the PC path success is keyed by the PC currency number (p2), not the EC one.
                if (orgCurSuccessMap.containsEntry(bean.getNumber(), currencyPair.p2)){
                    continue;
                }

                // A member without a loaded flow, or whose PC flow is not submitted, gets a tip
                // and is skipped.
                if (mcFlow == null || !mcFlow.getMcFlowStatus().getPcFlow().isFlowSubmit()) {
                    resultBox.addTip(String.format(MergeMessage.PC_FLOW_IN_PROCESS.getText(), bean.getNumber()));
                    continue;
                }
                //汇总节点，要求已经做过上级组织的签回
                if (isCurMemberMerge) {
                	String pc = McFlowServiceHelper.getECPCCurrencyNum(ctx.getFlowContext().getPcCurrency().p2, bean).p2;
                	// Same as the EC parent rule, except that a shared member counts only when pc
                	// is "NONE" or equals its parent's default currency number.
                	Set<String> submittedParents = getNeedCheckMembers(memberCache, bean).stream()
                            .filter(s -> pc.equals("NONE")||(s.getParent() != null && s.getParent().getDefCurrencyBean() != null && pc.equals(s.getParent().getDefCurrencyBean().getNumber())))
                            .filter(s ->s.getParentId() != null && effectiveOrgIds.contains(s.getParentId()))
                            .map(s -> controlFlowMap.get(s.getParentId()))
                            .filter(f-> f.getMergeDataSource() == MergeDataSourceEnum.SIRpt)
                            .filter(f -> f.getMcFlowStatus().getFlow().isFlowSubmit())                        
                            .map(f -> f.getEntityMember().getNumber()).collect(Collectors.toSet());
                    if (!submittedParents.isEmpty()) {
                        resultBox.addError(String.format(MergeMessage.PARENT_HASSUBMIT.getText(), bean.getNumber(), String.join(",",submittedParents)));
                        continue;
                    }
                }
            }
            //锁定签回成功的组织， 已经打开的模型页面会有提示
            if (mcFlow.isDomainFlow()) {
                // mcFlow is non-null here because both branches continue when it is null. For a
                // domain flow the domain detail is always collected.
                collectFlowDataId(checkPassFlowDataIds, mcFlow.getDomainFlowDetail());              
                // The domain's organization is queued for unlocking under the domain id in EC
                // mode, or on the PC path only when the domain detail is marked as same currency.
                if (ctx.isEC() || mcFlow.getDomainFlowDetail().isSameCurrency()) {
                    lockOrgIds.computeIfAbsent(ctx.getFlowContext().getDomainId(), k -> new HashSet<>(16)).add(mcFlow.getEntityMember().getId());
                }
                //收集已提交的业务模型子流程
                mcFlow.getBizModelFlowDetails().stream()
                        .filter(e -> ctx.isEC() ? (new McStatus(e.getEcFlowStatus()).isFlowSubmit()) : (new McStatus(e.getPcFlowStatus()).isFlowSubmit()))
                        .forEach(flowDetail -> collectFlowDataId(checkPassFlowDataIds, flowDetail));
            } else {
                // For a business model flow, its own detail is collected. The domain detail is
                // added, and the organization queued for unlocking, only when the domain status
                // for the current mode is submitted.
                collectFlowDataId(checkPassFlowDataIds, mcFlow.getBizModelFlowDetail());
                if (new McStatus(ctx.isEC() ? mcFlow.getDomainFlowDetail().getEcFlowStatus() : mcFlow.getDomainFlowDetail().getPcFlowStatus()).isFlowSubmit()) {
                    collectFlowDataId(checkPassFlowDataIds, mcFlow.getDomainFlowDetail());
                    if (ctx.isEC() || mcFlow.getDomainFlowDetail().isSameCurrency()) {
                        lockOrgIds.computeIfAbsent(ctx.getFlowContext().getDomainId(), k -> new HashSet<>(16)).add(mcFlow.getEntityMember().getId());
                    }
                }
            }
        }

        // This replaces any earlier needUpdateFlowIds with just the ids collected in this pass.
        needUpdateFlowIds = checkPassFlowDataIds;
        return resultBox;
    }

    /**
     * 汇总节点：加载共享组织中同为汇总节点的成员进行检查
     *  非汇总节点只需要加载自己
     * @param memberCache
     * @param member
     */
    List<MemberBean> getNeedCheckMembers(EpbsMemberCache memberCache, MemberBean member) {
    	List<MemberBean> result = new ArrayList<>();
    	// For a merge node, the shared members including itself are kept only if they also have a
    	// flow with the merge flag. They are copied from a set, so the list holds no duplicates.
    	if(controlFlowMap.containsKey(member.getId())&&controlFlowMap.get(member.getId()).isMergeFlag()) {
    		//先取共享组织
    		Set<MemberBean> shareMembers = getShareMembersWithSelf(memberCache, member);
            //共享组织中也是汇总节点的才需要校验
    		result.addAll(shareMembers.stream().filter(s -> controlFlowMap.containsKey(s.getId())&&controlFlowMap.get(s.getId()).isMergeFlag()).collect(Collectors.toSet()));   		
    	}else {
    		// A member without a merge flow, including one with no loaded flow, is checked alone.
    		result.add(member);
    	}    	
        return result;
    }


    /**
     * Writes status "B" to the collected flow data ids, releases the locks and then calls the
     * superclass save. Nothing is written when check collected nothing.
     */
    @Override
    protected ResultBox doSave() {
        if (!needUpdateFlowIds.isEmpty()) {
            McFlowServiceHelper.batchUpdateFlowStatus(needUpdateFlowIds, "B");
        }
        //数据解锁
        if (!lockOrgIds.isEmpty()) {
            // Each map key, which check fills with the domain id, gets one unlock request for the
            // context's year and period over its collected organization ids.
            lockOrgIds.forEach((bizModelId, orgIds) -> {
                DataLockDto dataLockDto = new DataLockDto(Long.valueOf(ctx.getFlowContext().getModelId()), bizModelId, true);
                dataLockDto.setFyIds(Collections.singleton(ctx.getFlowContext().getYear().p1));
                dataLockDto.setPeriodIds(Collections.singleton(ctx.getFlowContext().getPeriod().p1));
                dataLockDto.addOrgIds(ctx.getFlowContext().getEntityDim().p1, orgIds);
                DataLockServiceHelper.unLock(dataLockDto);
            });
        }
        // The superclass save runs last, after statuses and locks have been handled.
        return super.doSave();
    }



    /**
     * 排序方式：按照序号从小到大
     * @param groupEntity
     * @return
     */
    @Override
    protected LinkedHashMap<Integer, Set<MemberBean>> sortGroup(Map<Integer, Set<MemberBean>> groupEntity) {
        if(groupEntity == null) {
            throw new IllegalArgumentException("groupEntity cannot be null.");
        }
        // 根据键从小到大排序
        List<Map.Entry<Integer, Set<MemberBean>>> entries = new ArrayList<>(groupEntity.entrySet());
        // The groups are ordered by ascending key, so keys {3, 1, 2} come out as 1, 2, 3. The
        // LinkedHashMap keeps that order for the caller.
        entries.sort(Map.Entry.comparingByKey());

        // 将排序后的元素放入LinkedHashMap中
        LinkedHashMap<Integer, Set<MemberBean>> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, Set<MemberBean>> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

}
