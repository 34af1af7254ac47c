// Stand-in for the host platform: runs rules in process and returns the failures (rule id -> message; empty when all succeed).
// Rules named by id are made by the application's RulesFactory, listed in the resource
// META-INF/services/kd.epm.epbs.business.rules.api.RulesFactory (a static getInstance() or a public no-arg constructor).
package kd.epm.epbs.business.rules.webapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.aspectservice.aspectapi.IRuleExecuteAspectService;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.api.RulesFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class RuleExecuteServiceHelper {
    private static final String FACTORY_RESOURCE = "META-INF/services/" + RulesFactory.class.getName();

    public static Map<Long, String> executeBizRules(Rules rules) {
        return executeBizRules(rules, new HashMap<>());
    }

    public static Map<Long, String> executeBizRules(Rules rules, Map<String, Object> args) {
        return executeBizRules(Collections.singletonList(rules), args);
    }

    private static Map<Long, String> executeOne(Rules rules, Map<String, Object> args) {
        Map<Long, String> result = new LinkedHashMap<>();
        try {
            rules.getRuleExecutor().execute(rules, args == null ? new HashMap<>() : args);
        } catch (Exception e) {
            result.put(rules.getId(), RuleUtil.getBottomMessage(e));
        }
        return result;
    }

    /** Runs the rules in order between the registered rule execution hooks. */
    public static Map<Long, String> executeBizRules(List<Rules> rulesList, Map<String, Object> args) {
        Map<String, Object> runArgs = args == null ? new HashMap<>() : args;
        RuleExecuteParameter parameter = new RuleExecuteParameter(rulesList, runArgs);
        List<IRuleExecuteAspectService> aspects = new ArrayList<>();
        ServiceLoader.load(IRuleExecuteAspectService.class).forEach(aspects::add);
        for (IRuleExecuteAspectService aspect : aspects) {
            aspect.beforeService(parameter);
        }
        Map<Long, String> result = new LinkedHashMap<>();
        for (Rules rules : rulesList) {
            result.putAll(executeOne(rules, runArgs));
        }
        for (IRuleExecuteAspectService aspect : aspects) {
            aspect.afterService(parameter, result);
        }
        return result;
    }

    /** Each execution parameter runs every requested rule; one failure map per parameter that had failures (empty: all ran). */
    public static List<Map<Long, String>> executeBizRules(List<RuleExecuteRequestParam> requests, List<BizRuleExecParam> execParams) {
        List<Map<Long, String>> results = new ArrayList<>();
        for (BizRuleExecParam execParam : execParams) {
            Map<String, Object> args = new HashMap<>();
            args.put("bizRuleExecCommonParam", execParam.getCommonParam());
            args.put("ruleLogType", execParam.getRuleLogType());
            args.put("eventType", execParam.getEventType());
            Map<Long, String> result = new LinkedHashMap<>();
            for (RuleExecuteRequestParam request : requests) {
                try {
                    result.putAll(executeBizRules(createRules(request), args));
                } catch (RuntimeException e) {
                    result.put(request.getRuleId(), RuleUtil.getBottomMessage(e));
                }
            }
            if (!result.isEmpty()) {
                results.add(result);
            }
        }
        return results;
    }

    /** The run's members as stored in logs: dimension -> [{p1: id, p2: number}]. */
    public static Map<String, List<Map<String, Object>>> convertToRuleParam(long modelId, Map<String, List<Pair<Long, String>>> params) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        params.forEach((dim, pairs) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Pair<Long, String> pair : pairs) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("p1", pair.p1);
                m.put("p2", pair.p2);
                list.add(m);
            }
            result.put(dim, list);
        });
        return result;
    }

    private static List<Rules> createRules(RuleExecuteRequestParam request) {
        RulesFactory factory = getFactory();
        long modelId = request.getModelId();
        long domainId = request.getDomainId() == null ? 0L : request.getDomainId();
        List<Rules> list = new ArrayList<>();
        if (request.getRuleType() == RuleExecuteRequestParam.RuleType.SCRIPT_CONTENT_RULE) {
            list.add(factory.createRule(modelId, domainId, request.getContent()));
        } else if (request.getRuleType() == RuleExecuteRequestParam.RuleType.CATEGORY_RULE) {
            String entity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_rule_entity");
            for (DynamicObject dy : QueryServiceHelper.query(entity, "id",
                    new QFilter[]{new QFilter("rulecategory", "=", request.getRuleId())}, "sequence")) {
                list.add(factory.createRule(modelId, dy.getLong("id")));
            }
        } else {
            list.add(factory.createRule(modelId, request.getRuleId()));
        }
        return list;
    }

    private static RulesFactory getFactory() {
        try (InputStream in = RuleExecuteServiceHelper.class.getClassLoader().getResourceAsStream(FACTORY_RESOURCE)) {
            if (in == null) {
                throw new RuleException("no rules factory registered in " + FACTORY_RESOURCE);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                Class<?> cls = Class.forName(line);
                try {
                    return (RulesFactory) cls.getMethod("getInstance").invoke(null);
                } catch (NoSuchMethodException e) {
                    return (RulesFactory) cls.getConstructor().newInstance();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuleException(e);
        }
        throw new RuleException("no rules factory registered in " + FACTORY_RESOURCE);
    }
}
