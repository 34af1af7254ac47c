/*
 * Runs one share rule end to end: the constructors build a ShareRuleBaseModel from the rule and
 * its execution parameters and check the model's currency, then share() checks the execution
 * conditions and runs any linked import rule before or after. Between those steps it has the
 * target service compute and save the target data. The source, factor and target services are
 * created lazily by initService, stored in fields and reused, so the DataSet query methods and
 * share() share the same instances. Each outcome of share() is recorded under the target business
 * model id in a map taken from TraceLogCache for this rule.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.enums.ShareImportRuleExecuteTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleBaseModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleSourceModel;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetModel;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * The three service fields start null and are filled on demand; the target service only works once
 * the source and factor services have been set on it.
 */
public class ShareRuleEngineService implements ShareRuleEngine{

    private static final Log LOG = LogFactory.getLog(ShareRuleEngineService.class);

    private final ShareRuleBaseModel shareRuleBaseModel;
    private ShareRuleSource shareRuleSourceService;
    private ShareRuleFactor shareRuleFactorService;
    private ShareRuleTarget shareRuleTargetService;

    /**
     * The common parameters are derived from args, while the log type and trigger id are set only
     * when their keys are present, so a missing key leaves the model's own defaults in place.
     */
    public ShareRuleEngineService(long modelId, long ruleId, String ruleLogicContent, Map<String, Object> args) {
        RuleExecParam.RuleExecCommonParam ruleExecCommonParam = RuleUtil.getRuleExecCommonParam(args);
        this.shareRuleBaseModel = new ShareRuleBaseModel(modelId, ruleId, ruleLogicContent, ruleExecCommonParam);

        if (args.containsKey("ruleLogType")) {
            shareRuleBaseModel.setRuleLogTypeEnum((RuleLogTypeEnum) args.get("ruleLogType"));
        }
        if (args.containsKey("ruleLogTriggerId")) {
            shareRuleBaseModel.setTriggerId((Long) args.get("ruleLogTriggerId"));
        }

        RuleHelper.checkCurrency(ruleExecCommonParam, modelId);
    }

    /**
     * Debug-oriented constructor: no log type or trigger id is applied here, only the debug flag
     * and the given common parameters.
     */
    public ShareRuleEngineService(long modelId, long ruleId, boolean isDebug, RuleExecParam.RuleExecCommonParam ruleExecCommonParam) {
        this.shareRuleBaseModel = new ShareRuleBaseModel(modelId, ruleId, isDebug, ruleExecCommonParam);
        RuleHelper.checkCurrency(ruleExecCommonParam, modelId);
    }

    @Override
    public Map<Long, List<String>> share() {
        // The map comes from TraceLogCache keyed by rule id, with LinkedHashMap::new as the
        // supplier, and the same map is returned or updated on every path.
        Map<Long, List<String>> ruleSegment = (Map<Long, List<String>>)TraceLogCache.get(this.shareRuleBaseModel.getRuleId(), LinkedHashMap::new);
        try {
            if (DebugServiceHelper.isDebugMonitorLog()) {
                LOG.info("[RuleTaskDiag] shareRule start, ruleId=" + shareRuleBaseModel.getRuleId() + ", modelId=" + shareRuleBaseModel.getModelId());
            }

            // Thrown inside the try, so the catch records it under a null key and rethrows it
            // wrapped with the rule number and logic name.
            if (shareRuleBaseModel.getShareRulePageVo() == null) {
                throw new KDBizException(ResManager.loadKDString("分摊规则未提交可执行的内容，请检查配置",
                        "ShareRuleEngineService_2", "epm-emr-business"));
            }
            // 检查执行条件，如果不符合执行条件，则不执行
            List<RuleScopeDim> executeCondValue = shareRuleBaseModel.getShareRulePageVo().getExecuteCondValue();
            // The rule runs only when every condition dimension either has no member in the
            // context, which counts as a match, or matches via RuleUtil.isMatch. Example: with
            // conditions on two dimensions and a context holding only the first, the rule runs if
            // the first matches and is skipped if it does not.
            if (CollectionUtils.isNotEmpty(executeCondValue)
                    && !executeCondValue.stream().allMatch(ruleScopeDim -> shareRuleBaseModel.getCommonParam().getDimMemberPair(ruleScopeDim.getNumber()) == null
                    || RuleUtil.isMatch(shareRuleBaseModel.getModelId(), LongUtil.toLong(ruleScopeDim.getId()),
                    ruleScopeDim, shareRuleBaseModel.getCommonParam().getDimMemberPair(ruleScopeDim.getNumber()).p2))) {
                LOG.warn("执行条件不符合，跳过执行。当前上下文：" + shareRuleBaseModel.getCommonParam().toString());
                // A skip is not an error: the message is stored under the target business model id
                // and the method returns normally.
                ruleSegment.put(this.shareRuleBaseModel.getShareRuleTargetPageVo().getBizModelId(), Collections.singletonList(ResManager.loadKDString("执行条件不符合，跳过执行", "ShareRuleEngineService_7", "epm-emr-business")));
                return ruleSegment;
            }

            ShareRulePageVo shareRulePageVo = shareRuleBaseModel.getShareRulePageVo();
            // 前
            if (shareRulePageVo.getIsImportRule() && ShareImportRuleExecuteTypeEnum.BEFORE.getCode().equals(shareRulePageVo.getImportRuleExecute())) {
                // A failing import rule throws here, before any service is built or target data
                // saved.
                executeImportRule(shareRulePageVo.getImportRuleId());
            }

            // 初始化执行的服务
            initService();

            // 计算并保存目标数据
            shareRuleTargetService.batchCreateAndSaveShareRuleTargetData();

            // Logged only when debug monitor logging is on, after the target data has been saved.
            if (DebugServiceHelper.isDebugMonitorLog()) {
                LOG.info("[RuleTaskDiag] shareRule finish, ruleId=" + shareRuleBaseModel.getRuleId() + ", modelId=" + shareRuleBaseModel.getModelId());
            }

            // 后
            if (shareRulePageVo.getIsImportRule() && ShareImportRuleExecuteTypeEnum.AFTER.getCode().equals(shareRulePageVo.getImportRuleExecute())) {
                // This runs after the target data is already saved, so a failure here still goes
                // through the catch even though the targets were written.
                executeImportRule(shareRulePageVo.getImportRuleId());
            }

            // An empty list marks success for this target business model.
            ruleSegment.put(this.shareRuleBaseModel.getShareRuleTargetPageVo().getBizModelId(), new ArrayList<>());
            return ruleSegment;
        } catch (Exception e) {
            // The stored text is the full throwable string; the key is null only when the page
            // object is missing.
            ruleSegment.put(this.shareRuleBaseModel.getShareRulePageVo() == null ? null : this.shareRuleBaseModel.getShareRuleTargetPageVo().getBizModelId(),
                    Collections.singletonList(ThrowableHelper.toString(e)));
            throw new KDBizException(e, new ErrorCode("", String.format(ResManager.loadKDString("执行分摊规则[%1$s]逻辑[%2$s]失败，请查看执行日志。",
                            "ShareRuleEngineService_6", "epm-emr-business"),
                    shareRuleBaseModel.getRuleNumber(), shareRuleBaseModel.getRuleLogicName())));
        }
    }

    /**
     * Each service is built only if its field is still null. Every business model involved
     * (source, reference, factor, target) is passed to checkBizModelStatus before its service is
     * constructed. The source service gets its own factor model, separate from the one behind the
     * factor service.
     */
    private void initService() {
        ShareRuleTargetModel shareRuleTargetModel = null;
        if (shareRuleSourceService == null) {
            ShareRuleSourceModel shareRuleSourceModel = new ShareRuleSourceModel(shareRuleBaseModel);
            RuleUtil.checkBizModelStatus(this.shareRuleBaseModel.getModelId(), shareRuleSourceModel.getBizModelId());
            RuleUtil.checkBizModelStatus(this.shareRuleBaseModel.getModelId(), shareRuleSourceModel.getRefBizModelId());
            ShareRuleFactorModel shareRuleFactorModel = new ShareRuleFactorModel(shareRuleBaseModel);
            RuleUtil.checkBizModelStatus(this.shareRuleBaseModel.getModelId(), shareRuleFactorModel.getBizModelId());
            // The target model is built here as well, because the source service needs the target
            // page's keep-no-hit-source-data flag, which is on only for the value "1".
            shareRuleSourceService = new ShareRuleSourceService(shareRuleSourceModel, shareRuleFactorModel);
            // 目标规则页面对象
            shareRuleTargetModel = new ShareRuleTargetModel(shareRuleBaseModel);
            ((ShareRuleSourceService) shareRuleSourceService).setKeepNoHitSourceData("1".equals(shareRuleTargetModel.getShareRuleTargetPageVo().getKeepNoHitSourceData()));
        }

        if (shareRuleFactorService == null) {
            ShareRuleFactorModel shareRuleFactorModel = new ShareRuleFactorModel(this.shareRuleBaseModel);
            RuleUtil.checkBizModelStatus(this.shareRuleBaseModel.getModelId(), shareRuleFactorModel.getBizModelId());
            shareRuleFactorService = new ShareRuleFactorService(shareRuleFactorModel);
        }

        if (shareRuleTargetService == null) {
            // Reuses the target model built in the source block of the same call, so it is not
            // created twice.
            if (shareRuleTargetModel == null) {
                shareRuleTargetModel = new ShareRuleTargetModel(this.shareRuleBaseModel);
            }
            RuleUtil.checkBizModelStatus(this.shareRuleBaseModel.getModelId(), shareRuleTargetModel.getBizModelId());
            shareRuleTargetService = new ShareRuleTargetService(shareRuleTargetModel);
            // These setters depend on the two blocks above having run first, which guarantees both
            // services exist.
            shareRuleTargetService.setShareRuleSourceService(shareRuleSourceService);
            shareRuleTargetService.setShareRuleFactorService(shareRuleFactorService);
        }
    }

    /**
     * When common parameters exist, the context carries a copy of them plus the log type and
     * trigger id. Otherwise the import rule runs with an empty context.
     */
    private void executeImportRule(Long importRuleId) {
        Map<String, Object> context = new HashMap<>();
        if(shareRuleBaseModel.getCommonParam()!= null){
            BizRuleExecParam.BizRuleExecCommonParam bizRuleExecCommonParam = new BizRuleExecParam.BizRuleExecCommonParam();
            bizRuleExecCommonParam.getParams().putAll(shareRuleBaseModel.getCommonParam().getParams());
            context.put("bizRuleExecCommonParam", bizRuleExecCommonParam);
            context.put("ruleLogType", shareRuleBaseModel.getRuleLogTypeEnum());
            context.put("ruleLogTriggerId", shareRuleBaseModel.getTriggerId());
        }

        Map<Long, String> messageMap = RuleExecuteServiceHelper.executeBizRules(RuleHelper.createRules(shareRuleBaseModel.getModelId(), importRuleId), context);
        // Any returned message at all counts as failure; individual messages are not inspected.
        if (MapUtils.isNotEmpty(messageMap)) {
            throw new KDBizException(ResManager.loadKDString("引入规则执行失败，请查看执行日志。",
                    "ShareRuleEngineService_4", "epm-emr-business"));
        }
    }

    public DataSet queryShareSourceDataSet() {
        // initService runs first so the source service exists; repeated calls reuse it.
        initService();
        return shareRuleSourceService.queryShareSourceDataSet();
    }

    public DataSet createShareOffsetDataSet() {
        initService();
        return shareRuleSourceService.createOffsetDataSet();
    }

    public DataSet queryShareFactorDataSet() {
        // Builds only the factor service, so neither the source nor the target business model is
        // checked on this path.
        if (shareRuleFactorService == null) {
            ShareRuleFactorModel shareRuleFactorModel = new ShareRuleFactorModel(this.shareRuleBaseModel);
            RuleUtil.checkBizModelStatus(this.shareRuleBaseModel.getModelId(), shareRuleFactorModel.getBizModelId());
            shareRuleFactorService = new ShareRuleFactorService(shareRuleFactorModel);
        }

        return shareRuleFactorService.queryShareFactorDataSet();
    }

    public DataSet createShareTargetDataSet() {
        // Builds the target data set without saving it, unlike share().
        initService();
        return shareRuleTargetService.createShareRuleTargetData();
    }


}
