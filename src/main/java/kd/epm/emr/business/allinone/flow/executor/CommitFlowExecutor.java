/*
 * Submits organizations' summary flows and locks their data. init loads flows for the selected
 * members and, in EC mode, for their direct children, keeping only ids valid for the context's
 * scene, year and period. check reads controlFlowMap and effectiveOrgIds from init and tests each
 * member against submit, merge, calculate and convert status. Passing flow data ids are added to
 * needUpdateFlowIds and organizations to lockOrgIds. doSave writes the status, locks those
 * organizations and then calls the superclass save.
 */
package kd.epm.emr.business.allinone.flow.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.util.Pair;

/**
 * @Description 汇总流程提交
 */
public class CommitFlowExecutor extends AbstractMcFlowExecutor {

    /**
     * Direct children are loaded in EC mode because check inspects their merge and PC status
     * before the parent may be submitted.
     */
    @Override
    protected void init(Set<MemberBean> beans) {
        super.init(beans);
        Set<Long> orgIds = beans.stream().map(BaseBean::getId).collect(Collectors.toSet());
        if (ctx.isEC()) {
            beans.forEach(m -> orgIds.addAll(m.getChildren().stream().map(BaseBean::getId).collect(Collectors.toSet())));
        }
        // 有效性过滤
        FilterOrgStructParam param = new FilterOrgStructParam(ctx.getFlowContext().getModelId(),
                ctx.getFlowContext().getEntityDim().p1,
                ctx.getFlowContext().getSceneMemberBean(),
                (YearMemberBean) ctx.getFlowContext().getFyMemberBean(),
                ctx.getFlowContext().getPeriodMemberBean());
        // 只校验自己
        param.setAutoDelChild(false);
        // With auto-delete of children off, only the listed ids are judged by version validity.
        // Ids failing it, and zero ids, are removed, so they get no flow in controlFlowMap.
        Set<Long> effectOrgs = EntityVersioningUtil.filterEntityByVersion(param, new ArrayList<>(orgIds));
        //无效的组织不用查询流程
        orgIds.removeIf(id -> !effectOrgs.contains(id) || id==0);
        effectiveOrgIds = orgIds;
        controlFlowMap = queryFlowMap(orgIds);
    }

    /**
     * Gates run in order and the first failure for a member adds a tip or an error and moves on.
     * The EC path checks success, already submitted, merge, calculation and child sign-back. The
     * PC path checks root, success, already submitted, EC submission and conversion.
     */
    @Override
    protected ResultBox check(Set<MemberBean> beans) {
        ResultBox resultBox = ResultBox.of();
        // The permission context uses the WRITE permission type even though the variable is named
        // for reading.
        PermContext readPermCtx = new EpbsPermContext(ctx.getFlowContext().getModelId(), DataPermTypeEnum.WRITE);
        Set<Long> checkPassFlowDataIds = new HashSet<>(16);
        for (MemberBean bean : beans) {
            Pair<String, String> currencyPair = McFlowServiceHelper.getECPCCurrencyNum(ctx.getFlowContext().getPcCurrency().p2, bean);
            McFlow mcFlow = controlFlowMap.get(bean.getId());
            if (!DimPermFactory.getInstance().check(readPermCtx, ctx.getFlowContext().getEntityDimBean().getNumber(), bean.getId())) {
                resultBox.addError(String.format(MergeMessage.NONE_PERM.getText(), bean.getNumber()));
                continue;
            }
            if (ctx.isEC()) {
                if (orgCurSuccessMap.containsEntry(bean.getNumber(), currencyPair.p1)) {
                    continue;
                }
                // 已经提交过的不重复提交
                if (mcFlow.getMcFlowStatus().getFlow().isFlowSubmit()) {
                    // A member whose EC flow is already submitted gets a tip rather than an error.
                    resultBox.addTip(String.format(MergeMessage.HAS_SUBMIT.getText(), bean.getNumber()));
                    continue;
                }
                // 非合并成功的需要提示，只查询归并节点的状态，非入账
                if (!bean.isLeaf() && !mcFlow.getMcFlowStatus().getMergeStatus().isMergeStatusSuccess()) {
                    // Only non-leaf members need a successful merge status; a leaf can pass
                    // without it.
                    resultBox.addError(String.format(MergeMessage.NOT_MERGE.getText(), bean.getNumber()));
                    continue;
                }
                // 计算必须成功
                if (!mcFlow.getMcFlowStatus().getCalculate().isCalculateSuccess()) {
                    resultBox.addError(String.format(MergeMessage.NOT_CALC.getText(), bean.getNumber()));
                    continue;
                }
                //只需要提交汇总组织，所以只找归并节点
                Set<McFlow> subOrgFlows = bean.getChildren().stream()
                        .filter(e -> effectiveOrgIds.contains(e.getId()))
                        .map(e -> controlFlowMap.get(e.getId()))
                        .filter(McFlow::isMergeFlag)
                        .collect(Collectors.toSet());
                // 本部汇总节点，不能提交下级汇总组织没有签回的节点
               Set<McFlow> subFlows = subOrgFlows.stream().filter(e->!e.getMcFlowStatus().getPcFlow().isFlowSubmit()).collect(Collectors.toSet());
               if(!subFlows.isEmpty()){
                    // Every effective direct child that is a merge node must already have its PC
                    // flow submitted. Otherwise the member is refused, with those children's
                    // numbers joined by commas.
                    String joinOrgNum = String.join(",", subFlows.stream().map(e -> e.getEntityMember().getNumber()).collect(Collectors.toSet()));
                    resultBox.addError(String.format(MergeMessage.HAS_PCNOTCOMMIT.getText(), bean.getNumber(),joinOrgNum));
                    continue;
                }

            } else {
                // 控制校验跳过父组织，说明已经过了本币检查直接过
                if (bean.getParent() == null) {
                    // On the PC path a root member cannot be submitted and only gets a tip.
                    resultBox.addTip(String.format(MergeMessage.ROOT_CANTPC.getText(), bean.getNumber()));
                    continue;
                }
                // 已经过配置权限和规则校验
                if (orgCurSuccessMap.containsEntry(bean.getNumber(), currencyPair.p2)){
                    // On the PC path success is keyed by the PC currency number (p2).
                    continue;
                }
                // 已经提交过的不重复提交
                if (mcFlow.getMcFlowStatus().getPcFlow().isFlowSubmit()) {
                    // A PC flow that is already submitted gets a tip and is not collected again.
                    resultBox.addTip(String.format(MergeMessage.HAS_PC_SUBMIT.getText(), bean.getNumber()));
                    continue;
                }
                if (!mcFlow.getMcFlowStatus().getFlow().isFlowSubmit()) {
                    // The PC flow can be submitted only after the EC flow of the same member is
                    // submitted.
                    resultBox.addError(String.format(MergeMessage.NOT_SUBMIT.getText(), bean.getNumber()));
                    continue;
                }

                // 业务模型流程根节点不做转换，也不需要校验
                if (bean.getParent() != null && !mcFlow.getMcFlowStatus().getConvert().isCalculateSuccess()) {
                    // Conversion must have succeeded; the parent test always holds here because
                    // roots were turned away above.
                    resultBox.addError(String.format(MergeMessage.NOT_CONVERT.getText(), bean.getNumber()));
                    continue;
                }
            }
            //锁定提交成功的组织， 已经打开的模型页面会有提示
            if (mcFlow.isDomainFlow()) {
                //收集主流程到待更新
                collectFlowDataId(checkPassFlowDataIds, mcFlow.getDomainFlowDetail());                
                // The organization is locked under the domain id on the PC path, or in EC mode
                // only when the domain detail is marked as same currency.
                if (!ctx.isEC() || mcFlow.getDomainFlowDetail().isSameCurrency()) {
                    lockOrgIds.computeIfAbsent(ctx.getFlowContext().getDomainId(), k -> new HashSet<>(16)).add(mcFlow.getEntityMember().getId());
                }
                //子流程只有没提交才更新
                mcFlow.getBizModelFlowDetails().forEach(flowDetail -> {
                    // Only business model sub-flows not yet submitted in the current mode are
                    // collected, so already submitted ones keep their status.
                    if (!(new McStatus(ctx.isEC() ? flowDetail.getEcFlowStatus() : flowDetail.getPcFlowStatus())).isFlowSubmit()) {
                        collectFlowDataId(checkPassFlowDataIds, flowDetail);
                    }
                });
            } else {
                // The current business model's detail is always collected. The domain detail
                // follows only if every other business model's detail is already submitted. For
                // example, with other details B submitted and C not, the domain flow stays
                // unchanged.
                collectFlowDataId(checkPassFlowDataIds, mcFlow.getBizModelFlowDetail());
                // 其他业务模型子流程都已提交时，主流程一并提交
                if (mcFlow.getBizModelFlowDetails().stream().filter(e->e.getBizModelId()!=ctx.getFlowContext().getBizModelId()).allMatch(
                        e -> new McStatus(ctx.isEC() ? e.getEcFlowStatus() : e.getPcFlowStatus()).isFlowSubmit())) {
                    collectFlowDataId(checkPassFlowDataIds, mcFlow.getDomainFlowDetail());
                    if (!ctx.isEC() || mcFlow.getDomainFlowDetail().isSameCurrency()) {
                        lockOrgIds.computeIfAbsent(ctx.getFlowContext().getDomainId(), k -> new HashSet<>(16)).add(mcFlow.getEntityMember().getId());
                    }
                }
            }

        }
        // Ids are added to any already in needUpdateFlowIds rather than replacing them.
        needUpdateFlowIds.addAll(checkPassFlowDataIds);
        return resultBox;
    }



    @Override
    protected ResultBox doSave() {
        if (!needUpdateFlowIds.isEmpty()) {
            // Writes status "C" to every collected flow data id, then locks each domain's
            // organizations for the context's year and period.
            McFlowServiceHelper.batchUpdateFlowStatus(needUpdateFlowIds, "C");
        }
        //数据锁定
        if (!lockOrgIds.isEmpty()) {
            // One lock request is sent per map key, built from the model id, that key and the
            // organization ids gathered in check.
            lockOrgIds.forEach((bizModelId, orgIds) -> {
                DataLockDto dataLockDto = new DataLockDto(Long.valueOf(ctx.getFlowContext().getModelId()), bizModelId, true);
                dataLockDto.setFyIds(Collections.singleton(ctx.getFlowContext().getYear().p1));
                dataLockDto.setPeriodIds(Collections.singleton(ctx.getFlowContext().getPeriod().p1));
                dataLockDto.addOrgIds(ctx.getFlowContext().getEntityDim().p1, orgIds);
                DataLockServiceHelper.lock(dataLockDto);
            });
        }

        // The superclass save runs only after statuses and locks are done.
        return super.doSave();
    }
}
