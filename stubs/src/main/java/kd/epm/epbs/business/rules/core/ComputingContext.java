// Stand-in for the host platform: what a running rule script knows: model, domain, rule, its business model, the run's common members and scopes.
package kd.epm.epbs.business.rules.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ComputingContext {
    private final Rules rules;
    private final Rule rule;
    private final Map<String, Object> args;
    private final Deque<ScopeInfo> scopeStack = new ArrayDeque<>();
    private final List<Map<String, Object>> traceLogs = new ArrayList<>();

    public ComputingContext(Rules rules, Rule rule, Map<String, Object> args) {
        this.rules = rules;
        this.rule = rule;
        this.args = args == null ? new HashMap<>() : args;
    }

    public long getModelId() {
        return rules.getModelId();
    }

    public long getDomainId() {
        return rules.getDomainId();
    }

    public long getRulesId() {
        return rules.getId();
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    /** The business model the running segment belongs to, or null. */
    public BizModelBean getBizModelBean() {
        if (rule == null || rule.getBizModelId() == null) {
            return null;
        }
        return EpbsModelCacheHelper.get(getModelId()).getBizModelById(rule.getBizModelId());
    }

    public BizRuleExecParam.BizRuleExecCommonParam getCommonParam() {
        Object p = args.get("bizRuleExecCommonParam");
        if (p instanceof BizRuleExecParam.BizRuleExecCommonParam) {
            return (BizRuleExecParam.BizRuleExecCommonParam) p;
        }
        BizRuleExecParam.BizRuleExecCommonParam empty = new BizRuleExecParam.BizRuleExecCommonParam();
        args.put("bizRuleExecCommonParam", empty);
        return empty;
    }

    public BizRuleExecParam.BizRuleMergeCommonParam getMergeCommonParam() {
        Object p = args.get("bizRuleExecCommonParam");
        return p instanceof BizRuleExecParam.BizRuleMergeCommonParam ? (BizRuleExecParam.BizRuleMergeCommonParam) p : null;
    }

    public boolean isAbleConsolidation() {
        BizRuleExecParam.BizRuleMergeCommonParam merge = getMergeCommonParam();
        return merge != null && merge.getConsolidationEntity() != null;
    }

    public boolean isConsolidationProcess() {
        return isAbleConsolidation() && getMergeCommonParam().getRoute() != null;
    }

    public EventTypeEnum getEventTypeEnum() {
        Object e = args.get("eventType");
        return e instanceof EventTypeEnum ? (EventTypeEnum) e : null;
    }

    /** The members of the run (one per dimension), as a scope. */
    public ScopeInfo getRuntimeScope() {
        ScopeInfo scope = new ScopeInfo();
        scope.setModelId(getModelId());
        if (rule != null && rule.getBizModelId() != null) {
            scope.setBizmodelId(rule.getBizModelId());
        }
        getCommonParam().getParams().forEach((dim, member) -> {
            if (member != null && member.p2 != null) {
                scope.getFilters().add(new DimensionFilterItem(dim, Collections.singletonList(member.p2)));
            }
        });
        return scope;
    }

    public Deque<ScopeInfo> getScopeStack() {
        return scopeStack;
    }

    public List<Map<String, Object>> getTraceLogs() {
        return traceLogs;
    }
}
