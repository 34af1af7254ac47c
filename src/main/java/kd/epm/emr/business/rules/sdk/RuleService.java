/*
 * Runs one business rule through the shared rule engine and reports the outcome as an EpmResult.
 * The rule is found in emr_rule_entity by model, domain, number and type, and a missing rule
 * throws KDBizException. Each dimension-to-member-id pair in the parameter is resolved through the
 * member cache into a common parameter that carries the member number. That parameter, the log
 * type and the trigger id go to RuleExecuteServiceHelper together with a rule object built by
 * EmrRulesFactory, and the returned map decides between a 200 and a 500 result.
 */
package kd.epm.emr.business.rules.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.scriptrule.EmrRulesFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.sdk.epm.emr.model.EmrRuleParameter;
import kd.sdk.epm.emr.service.rule.IRuleService;
import kd.sdk.epm.service.EpmResult;

public class RuleService implements IRuleService {


    public EpmResult<String> execute(EmrRuleParameter parameter) {
        long modelId = parameter.getModelId();
        long domainId = parameter.getDomainId();
        String ruleNumber = parameter.getRuleNumber();
        String ruleType = parameter.getRuleType();

        // All four conditions must match. Only the id column is read, because the rule object is
        // rebuilt from it by the factory below.
        QFilter[] qFilters = new QFilter("model", "=", modelId)
                .and("domain", "=", domainId)
                .and("number", "=", ruleNumber)
                .and("ruletype", "=", ruleType)
                .toArray();
        DynamicObject rule = QueryServiceHelper.queryOne("emr_rule_entity", "id",qFilters);
        // A missing rule throws instead of returning a failed EpmResult, so the caller receives an
        // exception rather than a 500 result.
        if (rule == null) {
            throw new KDBizException(ResManager.loadKDString("当前类型“%1$s”下的规则编码“%2$s”不存在。","RuleService_1", "epm-emr-business", ruleType, ruleNumber));

        }

        Map<String, Long> ruleExecParam = parameter.getRuleExecParam();

        BizRuleExecParam.BizRuleExecCommonParam commonParam = new BizRuleExecParam.BizRuleExecCommonParam();

        // Each entry maps a dimension number to a member id. The member is looked up in that
        // model's cached dimension to get the member number that the rule engine needs alongside
        // the id.
        ruleExecParam.forEach((dimNumber, memberId) -> {
            MemberBean member = EpbsMemberCacheHelper.get(modelId, dimNumber).getMember(memberId);
            // An unknown member id aborts the whole call with a NullPointerException that carries
            // the localized message, before any rule runs.
            Objects.requireNonNull(member, ResManager.loadKDString("维度“%1$s”中的成员“%2$s”不存在","RuleService_2", "epm-emr-business", dimNumber, memberId));
            String memberNumber = member.getNumber();
            commonParam.addCommonParamPair(dimNumber, memberId, memberNumber);
        });

        Map<String, Object> args = new HashMap<>();

        // These keys are the argument names passed to the rule engine. The trigger type is
        // converted to a RuleLogTypeEnum so that execution logs are tagged with it and with the
        // trigger id.
        args.put("ruleLogType", RuleLogTypeEnum.getEnumFromValue(parameter.getTriggerType()));
        args.put("ruleLogTriggerId", parameter.getTriggerId());
        args.put("bizRuleExecCommonParam", commonParam);
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(EmrRulesFactory.getInstance().createRule(modelId, rule.getLong("id")), args);
        // A null or empty result map counts as success. Any entry in it makes the call return 500
        // and points the user to the rule execution log.
        if(  MapUtils.isEmpty(result) )
            return new EpmResult<>(200, ResManager.loadKDString("执行成功。","RuleService_3", "epm-emr-business"));
        else
            return new EpmResult<>(500, ResManager.loadKDString("执行失败，请查看规则执行日志。","RuleService_4", "epm-emr-business"));

    }
}
