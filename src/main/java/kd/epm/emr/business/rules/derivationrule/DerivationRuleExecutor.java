/*
 * Runs derivation rules. beforeExecute requires a BizRuleExecCommonParam under
 * "bizRuleExecCommonParam" in args, and doExecute reads that same entry for each rule. For each
 * rule, doExecute parses the content into a page VO, wraps it with the model, rules id, rule and
 * common parameter, and passes it to the service that the factory picks by derivation type.
 * Results go to the trace log cache under the rules id. A failed derive result merges the
 * service's messages and moves on to the next rule. A thrown exception logs, records one message
 * under the rule's business model id and rethrows, which stops the remaining rules. checkRuleParam
 * reports problems as a failed result instead of throwing.
 */
package kd.epm.emr.business.rules.derivationrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExecuteParameter;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.rules.derivationrule.service.DerivationServiceFactory;
import kd.epm.emr.business.rules.derivationrule.service.IDerivationService;
import kd.epm.emr.business.rules.derivationrule.utils.DerivationRuleHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.rules.api.AbstractRuleExecutor;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 针对新的衍生规则执行器
 */
public class DerivationRuleExecutor extends AbstractRuleExecutor {

	private static final Log LOG = LogFactory.getLog(DerivationRuleExecutor.class);

	@Override
	protected void beforeExecute(Rules rules, Map<String, Object> args) {
		super.beforeExecute(rules, args);
		Object obj = args.get("bizRuleExecCommonParam");
		// instanceof is false for null too, so a missing entry is rejected here with the object
		// (null) shown in the message.
		if (!(obj instanceof BizRuleExecParam.BizRuleExecCommonParam)) {
			throw new KDBizException(ResManager.loadKDString("执行参数%s格式错误。", "DerivationRuleExecutor_4", "epm-emr-business", new Object[] {obj}));
		}
	}



	/**
	 * Any failure, including a failed cast of the args entry, is caught and returned as an
	 * unsuccessful result carrying the exception message.
	 */
	protected EpbsOperationResult<Boolean> checkRuleParam(Rules rules, Map<String, Object> args) {
		try {
			BizRuleExecParam.BizRuleExecCommonParam bizRuleExecCommonParam = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
			BizRuleExecParam bizRuleExecParam = new BizRuleExecParam();
			// With no common parameter, an empty BizRuleExecParam is checked.
			if(Objects.nonNull(bizRuleExecCommonParam)) {
				bizRuleExecParam.addCommonParamPair(bizRuleExecCommonParam);
			}
			RuleHelper.checkRuleParam(rules.getModelId(), rules.getDomainId(), bizRuleExecParam);
			return new EpbsOperationResult(true, "", true);
		} catch (Exception e) {
			return new EpbsOperationResult(false, e.getMessage(), false);
		}
	}

	public void doExecute(Rules rules, Map<String, Object> args) {
		if (isSkipExecute()) {
			return;
		}
		for (Rule rule : rules) {
			try {
				String content = rule.getContent();
				DerivationRulePageVO derivationRulePageVO = DerivationRuleHelper.initFromRuleDynamicObject(content);
				// A null VO, meaning the content could not be turned into a rule, is thrown inside
				// the try, so the catch block below also logs and records it.
				if (derivationRulePageVO == null) {
					throw new KDBizException(
							ResManager.loadKDString("%1$s规则未提交可执行的内容，请检查配置。", "DerivationRuleExecutor_6", "epm-emr-business",
									new Object[] { rules.getNumber(), rule.getName() }));
				}
				DerivationExecuteParameter derivationExecuteParameter = new DerivationExecuteParameter(
						derivationRulePageVO,
						rules.getModelId(),
						rules.getId(),
						rule, (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam"));
				// The derivation type stored in the content decides which service implementation
				// performs the derive.
				IDerivationService<DerivationExecuteParameter> derivationService = DerivationServiceFactory.getDerivationService(derivationRulePageVO.getDerivationType());
				EpbsOperationResult<Map<Long, List<String>>> derive = derivationService.derive(derivationExecuteParameter);
				Map<Long, List<String>> ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
				// On failure the service's own map of messages is copied in. On success an empty
				// list under the rule's business model id marks the rule as run without errors.
				if (!derive.isSuccess()) {
					ruleSegment.putAll(derive.getData());
				}else {
					ruleSegment.put(rule.getBizModelId(), new ArrayList<>());
				}
			} catch (Exception e) {
				LOG.error("olap operator: excute script(" + rule.getContent() + "), result: failure, spendtime ", e);
				Map<Long, List<String>> ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
				List<String> errMessages = new ArrayList<>();
				// The list is put into the cache before it is filled; it is the same list object,
				// so the added message still ends up in the cache.
				ruleSegment.put(rule.getBizModelId(), errMessages);
				errMessages.add(String.format(
						ResManager.loadKDString("“%1$s”规则执行失败，%2$s。", "DerivationRuleExecutor_5", "epm-emr-business", new Object[0]),
						rules.getNumber(),
						getErrMsg(e, rules.isDebug())));
				// Only the message is kept, so the original exception is not attached as the
				// cause, and the rules after this one are not executed.
				throw new KDBizException(e.getMessage());
			}
		}
	}

}
