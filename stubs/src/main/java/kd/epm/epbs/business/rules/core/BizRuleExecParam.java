// Stand-in for the host platform: parameters of one business rule run: the common dimension members plus log type, event, trigger and task.
package kd.epm.epbs.business.rules.core;

import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.util.Pair;

public class BizRuleExecParam extends RuleExecParam {
    private static final long serialVersionUID = 1L;
    private final BizRuleExecCommonParam commonParam = new BizRuleExecCommonParam();
    private RuleLogTypeEnum ruleLogType;
    private EventTypeEnum eventType;
    private Long triggerId;
    private boolean notSort;
    private int paramSize;
    private String execTaskId;

    public static class BizRuleExecCommonParam extends RuleExecCommonParam {
        private static final long serialVersionUID = 1L;
    }

    /** Common parameters of a consolidation run: the consolidation entity, the route dimension and the from-entity dimension. */
    public static class BizRuleMergeCommonParam extends BizRuleExecCommonParam {
        private static final long serialVersionUID = 1L;
        private Pair<Long, Long> consolidationEntity;
        private String route;
        private String fromEntity;

        public Pair<Long, Long> getConsolidationEntity() {
            return consolidationEntity;
        }

        public void setConsolidationEntity(Pair<Long, Long> consolidationEntity) {
            this.consolidationEntity = consolidationEntity;
        }

        public String getRoute() {
            return route;
        }

        public void setRoute(String route) {
            this.route = route;
        }

        public String getFromEntity() {
            return fromEntity;
        }

        public void setFromEntity(String fromEntity) {
            this.fromEntity = fromEntity;
        }
    }

    public BizRuleExecCommonParam getCommonParam() {
        return commonParam;
    }

    public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
        commonParam.addCommonParamPair(dimNumber, memberId, memberNumber);
    }

    public void addCommonParamPair(RuleExecCommonParam other) {
        if (other != null) {
            commonParam.getParams().putAll(other.getParams());
        }
    }

    public RuleLogTypeEnum getRuleLogType() {
        return ruleLogType;
    }

    public void setRuleLogType(RuleLogTypeEnum ruleLogType) {
        this.ruleLogType = ruleLogType;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public boolean isNotSort() {
        return notSort;
    }

    public void setNotSort(boolean notSort) {
        this.notSort = notSort;
    }

    public int getParamSize() {
        return paramSize;
    }

    public void setParamSize(int paramSize) {
        this.paramSize = paramSize;
    }

    public String getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(String execTaskId) {
        this.execTaskId = execTaskId;
    }
}
