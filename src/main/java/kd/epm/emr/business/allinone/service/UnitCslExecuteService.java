/*
 * Runs the consolidation stages for one organization. Before execution it looks up the
 * organization's merge data source and, when one is found, records its index in the process log.
 * Execution then runs three timed stages in order: per-process calculate rules across the direct
 * entities, multi-model aggregation (clear, then sum) for models not yet submitted, and finally
 * the organization's own calculate rules. Parallel work collects failures in a concurrent map
 * keyed by entity or model number, and one KDBizException listing them is thrown after the pool
 * call returns.
 */
package kd.epm.emr.business.allinone.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeThreadPoolHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.RunsRuleScriptBuilder;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.allinone.thread.IRunner;
import kd.epm.emr.business.invest.MergeDataSetHelper;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;
import kd.epm.emr.common.invest.MergeDataSourceEnum;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.RuleScript;
import kd.epm.epbs.business.rules.support.ClearRuleScriptBuilder;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.PairList;

public class UnitCslExecuteService extends AbstractCslExecuteService<MergeCondition> {

    /**
     * Process dimension member numbers: SRPT is the member that is cleared and passed as the
     * common process parameter, and RPT or CRPT is the process written for leaf or non-leaf direct
     * entities.
     */
    private static final String BP_SRPT = "SRPT";
    private static final String BP_RPT = "RPT";
    private static final String BP_CRPT = "CRPT";

    /**
     * Set in beforeExecuteService and may stay null. Only CSTE is compared in duSum, so a null
     * source still goes through aggregation.
     */
    private MergeDataSourceEnum mergeDs;

    public UnitCslExecuteService(ExecuteContext _ctx, MergeCondition mergeCondition, long curOrgId) {
        super(_ctx, mergeCondition, curOrgId);
    }

    @Override
    public void beforeExecuteService() {
        super.beforeExecuteService();
        // The data-source lookup returns a map keyed by organization member number, and the entry
        // for the current organization is resolved through getValueByIndex.
        mergeDs = MergeDataSourceEnum
                .getValueByIndex((String) MergeDataSetHelper.geAllMergeDs(_ctx().getModelId(), _ctx().getSubjectDimId(),
                        getCurOrgMemBean().getViewGpId(), _ctx().getSceneId(), _ctx().getFyId(), _ctx().getPeriodId()).get(getCurOrgMemBean().getNumber()));
        if (mergeDs != null) {
            getMcProcessLog().setProperty("datasource", mergeDs.getIndex());
        }
    }

    @Override
    public void doExecuteService() {
        // The stages are fixed in this order: adjustment/elimination rules, then summation into
        // the consolidated report, then report rules on the summed data.
        logTime(this::doElim, String.format(ResManager.loadKDString("智能合并：组织[%s]生成抵销数据耗时", "UnitCslExecuteService_1", "epm-emr-business", new Object[0]), getCurOrgMemBean().getNumber()));
        logTime(this::duSum, String.format(ResManager.loadKDString("智能合并：组织[%s]计算出合并报表耗时", "UnitCslExecuteService_2", "epm-emr-business", new Object[0]), getCurOrgMemBean().getNumber()));
        logTime(this::doCalcuteRules, String.format(ResManager.loadKDString("智能合并：组织[%s]执行合并报表规则耗时", "UnitCslExecuteService_3", "epm-emr-business", new Object[0]), getCurOrgMemBean().getNumber()));
    }

    private void doElim() {
        // Unlike the aggregation step, this call passes false as the last argument, so the two
        // entity sets can differ.
        Set<MemberBean> directEntitySet = MergeControlServiceHelper.getVersionDirectEntity(_ctx(), getCurOrgMemBean(), false);
        for (String process : MergeControlServiceHelper.getCalcuteRuleRelaProcessProcessList()) {
            // Processes run one after another, and each waits for its parallel per-entity batch
            // before the next starts.
            logTime(() -> executeMultiOrgBizRule(process, directEntitySet), String.format(ResManager.loadKDString("智能合并执行调整抵销：组织[%1$s]过程%2$s执行规则耗时", "UnitCslExecuteService_4", "epm-emr-business", new Object[0]), getCurOrgMemBean().getNumber(), process));
        }
    }

    private void executeMultiOrgBizRule(String process, Set<MemberBean> directEntitySet) {
        // Written concurrently by the runner threads, so a concurrent map is used. Entities with
        // the same number overwrite each other's message.
        Map<String, String> addErrorLogs = new ConcurrentHashMap<>();
        MergeThreadPoolHelper.runInWaiting4MergeCalcute(
                directEntitySet.stream().map(entityBean -> (IRunner) () -> {
                    try {
                        // Rules always run for the current organization in its default currency.
                        // Only the route parameter changes per task, filled by putRouteParam for
                        // the entity being processed.
                        excuteRules(MergeRuleTypeEnum.CALCULATE, getCurOrgMemBean(), process, getCurOrgMemBean().getDefCurrencyBean()
                                , paramMap -> putRouteParam(entityBean, paramMap));
                    } catch (Throwable t) {
                        addErrorLogs.put(entityBean.getNumber(), AdjustCommonServiceHelper.toString(t));
                    }
                }).toArray(IRunner[]::new));
        if (!addErrorLogs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("执行%1$s父_子计算规则失败，请检查，%2$s。", "UnitCslExecuteService_5", "epm-emr-business", new Object[0]), process, addErrorLogs));
        }
    }

    /**
     * Runs the current organization's calculate rules for each process sequentially, without the
     * per-entity route parameter used in doElim.
     */
    private void doCalcuteRules() {
        for (String process : MergeControlServiceHelper.getCalcuteRuleProcessList(false)) {
            excuteRules(MergeRuleTypeEnum.CALCULATE, getCurOrgMemBean(), process, getCurOrgMemBean().getDefCurrencyBean());
        }
    }

    private void duSum() {
        // When the organization's data source is CSTE, no clear or sum is done, so existing
        // consolidated data is left as is.
        if (MergeDataSourceEnum.CSTE == mergeDs) {
            return;
        }
        Map<String, String> addErrorLogs = new ConcurrentHashMap<>();
        MergeThreadPoolHelper.runInWaiting4MergeCalcute(
                getAbleBizModelBeans().stream()
                        .map(bizModel -> (IRunner) () -> {
                            try {
                                aggSingleBizModel(bizModel);
                            } catch (Throwable t) {
                                addErrorLogs.put(bizModel.getNumber(), AdjustCommonServiceHelper.toString(t));
                            }
                        })
                        .toArray(IRunner[]::new));
        if (!addErrorLogs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("执行多模型汇总失败，请检查,%1$s。", "UnitCslExecuteService_6", "epm-emr-business", new Object[0]), addErrorLogs));
        }
    }

    /**
     * Aggregates one business model for the current organization. The flow status is keyed by
     * model, domain, model id, scene, year, period, subject dimension and organization id.
     */
    private void aggSingleBizModel(BizModelBean bizModel) {
        McFlowStatus domainFlowStatus = McFlowStatus
                .getMcStatus(_ctx().getModelId(), _ctx().getBizDomainId(), bizModel.getId(),
                        _ctx().getSceneId(), _ctx().getFyId(), _ctx().getPeriodId(),
                        _ctx().getSubjectDimId(), getCurOrgMemBean().getId());
        // A submitted flow or PC flow skips both the clear and the sum, so submitted data is never
        // overwritten.
        if (domainFlowStatus.getFlow().isFlowSubmit() || domainFlowStatus.getPcFlow().isFlowSubmit()) { // 已报送则跳过
            return;
        }

        // 清空数据
        executeClearBizRules(bizModel);
        // 汇总
        executeAggBizRules(bizModel);
    }

    /**
     * Clears the current organization's SRPT data in the model for the context's scene, year,
     * period and default currency. This must finish before executeAggBizRules writes fresh sums.
     */
    private void executeClearBizRules(BizModelBean bizModel) {
        BizRuleExecParam commonParam = getBizRuleExecParam();
        // The common parameter pairs the process dimension with the id of an SRPT member taken
        // from the model and the SRPT number.
        commonParam.addCommonParamPair(processDim.getNumber(), CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModel, processDim.getNumber(), BP_SRPT).getId(), BP_SRPT);
        RuleScriptBuilder run = new ClearRuleScriptBuilder(_ctx().getModelId(), bizModel.getNumber(), commonParam);
        // A missing scene member yields a null member number here instead of an exception.
        setDimensionMember(sceneDim, null, run, () -> {
            MemberBean memberBean = _ctx().getSceneMemberBean();
            return memberBean == null ? null : memberBean.getNumber();
        });
        // 年/期间/主体/金额类型设置
        setDimensionMember(yearDim, null, run, () -> {
            return _ctx().getFyMemberBean().getNumber();
        });
        // Only the period and entity dimensions are given a view number. The period uses its
        // member's view and the entity uses the organization's view, while the other dimensions
        // pass null.
        ViewBean periodViewBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getViewById(_ctx().getPeriodMemberBean().getViewId());
        setDimensionMember(periodDim, periodViewBean.getNumber(), run, () -> {
            return _ctx().getPeriodMemberBean().getNumber();
        });
        ViewBean viewBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getViewById(getCurOrgMemBean().getViewId());
        setDimensionMember(entityDim, viewBean.getNumber(), run, () -> getCurOrgMemBean().getNumber());
        setDimensionMember(processDim, null, run, () -> {
            return BP_SRPT;
        });
        setDimensionMember(currencyDim, null, run, () -> {
            return getCurOrgMemBean().getDefCurrencyBean().getNumber();
        });

        // An empty result map means success. Any entries are failure messages, and their values
        // are put into the exception text.
        Map<Long, String> results = EmrRuleExecuteServiceHelper.executeBizRuleScript(run);
        if (!results.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("清除历史数据规则执行失败，失败信息为%s。", "UnitCslExecuteService_7", "epm-emr-business", new Object[0]), results.values()));
        }
    }

    /**
     * Builds one summing task per direct entity, fetched here with true, and runs them in the EMR
     * merge aggregation pool via batchExecute4Await. Failures in these tasks are thrown from
     * inside the task, not collected per entity.
     */
    private void executeAggBizRules(BizModelBean bizModel) {
        List<Runnable> taskList = new ArrayList<>(16);
        for (MemberBean directEntity : MergeControlServiceHelper.getVersionDirectEntity(_ctx(), getCurOrgMemBean(), true)) {
            taskList.add((Runnable) () -> {
                // Each task builds its own script builder, so tasks share no builder state.
                RunsRuleScriptBuilder run = new RunsRuleScriptBuilder(_ctx().getModelId(), bizModel.getNumber());
                setDimensionMember(sceneDim, null, run, () -> {
                    MemberBean memberBean = _ctx().getSceneMemberBean();
                    return memberBean == null ? null : memberBean.getNumber();
                });
                // 年/期间/主体/金额类型设置
                setDimensionMember(yearDim, null, run, () -> {
                    return _ctx().getFyMemberBean().getNumber();
                });
                ViewBean periodViewBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getViewById(_ctx().getPeriodMemberBean().getViewId());
                setDimensionMember(periodDim, periodViewBean.getNumber(), run, () -> {
                    return _ctx().getPeriodMemberBean().getNumber();
                });
                setDimensionMember(currencyDim, null, run, () -> {
                    return getCurOrgMemBean().getDefCurrencyBean().getNumber();
                });

                // Left side: the from-entity dimension, when the model has one, and the route
                // dimension are both set to the direct entity number.
                PairList<String, String> leftVPairs = new PairList<>();
                if (fromEntityDim != null) {
                    leftVPairs.add(Pair.onePair(fromEntityDim.getNumber(), directEntity.getNumber()));
                }
                leftVPairs.add(Pair.onePair(routeDim.getNumber(), directEntity.getNumber()));
                run.setLeftVPairs(leftVPairs);
                PairList<String, String> rightVPairs = new PairList<>();
                // Right side is read from the direct entity's own data. The from-entity dimension
                // uses its own dimension number as member, and the route uses the entity dimension
                // short number plus "RTotal"; for example, short number E gives ERTotal.
                rightVPairs.add(Pair.onePair(entityDim.getNumber(), directEntity.getNumber()));
                if (fromEntityDim != null) {
                    rightVPairs.add(Pair.onePair(fromEntityDim.getNumber(), fromEntityDim.getNumber()));
                }
                rightVPairs.add(Pair.onePair(routeDim.getNumber(), entityDim.getShortNumber() + "RTotal"));
                // Leaf entities are read from RPT and non-leaf entities from CRPT.
                rightVPairs.add(Pair.onePair(processDim.getNumber(), directEntity.isLeaf() ? BP_RPT : BP_CRPT));
                run.setRightVPairs(rightVPairs);

                Rules bizRule = RuleHelper.createRules(_ctx().getModelId(), -1L);
                bizRule.setType(RuleTypeEnum.SCRIPT.getType());
                bizRule.setDomainId(_ctx().getBizDomainId());
                // The script is named after the organization number, so every direct-entity task
                // for one organization registers the same name, for example aggSingleBizModel_100.
                bizRule.register(new RuleScript(String.format("aggSingleBizModel_%s", getCurOrgMemBean().getNumber()), run.buildScript()));

                Map<String, Object> params = new HashMap<String, Object>(2);
                BizRuleExecParam bizRuleExecParam = getBizRuleExecParam();
                // Same SRPT process pair as the clear step, passed to rule execution as the common
                // parameter alongside the MERGE log type.
                bizRuleExecParam.addCommonParamPair(processDim.getNumber(), CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModel, processDim.getNumber(), BP_SRPT).getId(), BP_SRPT);
                params.put("bizRuleExecCommonParam", bizRuleExecParam.getCommonParam());
                params.put("ruleLogType", RuleLogTypeEnum.MERGE);

                Map<Long, String> map = RuleExecuteServiceHelper.executeBizRules(bizRule, params);

                // A non-empty map signals a rule failure, and its values become the exception
                // message.
                if (!map.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("执行汇总规则执行失败，失败信息为%s。", "UnitCslExecuteService_8", "epm-emr-business", new Object[0]), map.values()));
                }
            });
        }
        ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_MERGE_AGG_POOLS).batchExecute4Await(taskList);
    }

    /**
     * Adds the entity's route member to the rule parameters, keyed by the route dimension number,
     * with the value as an (id, number) pair. If the entity has no route member, the map is left
     * unchanged.
     */
    private void putRouteParam(MemberBean entityBean, Map params) {
        MemberBean routeBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), entityBean.getDimensionId()).getEntityRouteMember(entityBean.getId());
        if (routeBean != null) {
            params.put(routeDim.getNumber(), Pair.onePair(routeBean.getId(), routeBean.getNumber()));
        }
    }

}
