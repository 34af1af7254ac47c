/*
 * Runs one rule calculation as a template method. pcCalc first checks the rule's execution
 * conditions against the current dimension members, then calls the subclass's execute, then
 * records the outcome. The outcome goes into a map from TraceLogCache for the rule id, keyed by
 * business model id. A failed condition records the collected messages and skips execution. An
 * exception records its text instead and is rethrown wrapped in RuleException.
 */
package kd.epm.emr.business.rules.pccalcrule.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public abstract class AbstractPcCalcService implements PcCalcService{
    protected static final Log LOG = LogFactory.getLog(PcCalcService.class);
    protected final PcCalcRuleModel pcCalcRuleModel;

    public AbstractPcCalcService(PcCalcRuleModel pcCalcRuleModel) {
        this.pcCalcRuleModel = pcCalcRuleModel;
    }

    /**
     * Returns true when no conditions are set or every condition matches. A condition matches only
     * if the common parameters hold a member pair for its dimension number and
     * PcCalcRuleHelper.isMatch accepts that pair's p2. A dimension missing from the parameters
     * therefore fails the whole check.
     */
    protected boolean beforePcCalc() {
        Map<Long, List<String>> result = TraceLogCache.get(pcCalcRuleModel.getRuleId(), LinkedHashMap::new);
        List<RuleScopeDim> executeCondValue = pcCalcRuleModel.getPcCalcLogicPageVo().getExecuteCondValue();
        if(CollectionUtils.isNotEmpty(executeCondValue) && !executeCondValue.stream().allMatch(ruleScopeDim -> pcCalcRuleModel.getCommonParam().getDimMemberPair(ruleScopeDim.getNumber()) != null &&  PcCalcRuleHelper.isMatch(pcCalcRuleModel.getModelId(),ruleScopeDim, pcCalcRuleModel.getCommonParam().getDimMemberPair(ruleScopeDim.getNumber()).p2))) {
            LOG.warn("执行条件不符合，跳过执行。当前上下文：" + pcCalcRuleModel.getCommonParam().toString());
            pcCalcRuleModel.getMessageCollector().add(ResManager.loadKDString("执行条件不符合，跳过执行。","OlapModelPcCalcService_1", "epm-emr-business", new Object[0]));
            // Stores a copy of the collected messages, so later additions to the collector leave
            // this entry unchanged.
            result.put(pcCalcRuleModel.getBizModelId(), new ArrayList<>(pcCalcRuleModel.getMessageCollector()));
            return false;
        }
        return true;
    }

    protected abstract void execute();

    @Override
    public void pcCalc() {
        boolean passed = this.beforePcCalc();
        // A skipped run already wrote its entry in beforePcCalc, so nothing more is recorded here.
        if (!passed) {
            return;
        }
        Map<Long, List<String>> result = TraceLogCache.get(pcCalcRuleModel.getRuleId(), LinkedHashMap::new);
        try {
            execute();
            result.put(pcCalcRuleModel.getBizModelId(), new ArrayList<>(pcCalcRuleModel.getMessageCollector()));
        } catch (Exception e) {
            // The entry holds only the exception text, replacing any collected messages.
            result.put(pcCalcRuleModel.getBizModelId(), Collections.singletonList(ThrowableHelper.toString(e)));
            throw new RuleException(e);
        }
    }
}
