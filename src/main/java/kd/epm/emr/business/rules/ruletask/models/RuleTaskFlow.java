/*
 * Represents one step while a rule task runs: the flow node to execute, the task id and number, a
 * result string and a routing function. hasNext and next both apply routeFunction to the current
 * field, not to this object itself, so setCurrent and setRouteFunction must be called before
 * either. A null from the function marks the end of the flow.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.util.function.Function;

/**
 * 规则集流程
 *
 */
public class RuleTaskFlow {

    private Long taskId;

    private String taskNumber;

    private RuleTaskFlowNode ruleTaskFlowNode;

    private RuleTaskFlow current;

    private Function<RuleTaskFlow, RuleTaskFlow> routeFunction;

    /**
     * 运行的结果
     */
    private String result;

    public RuleTaskFlowNode getRuleTaskFlowNode() {
        return ruleTaskFlowNode;
    }

    /**
     * Throws NullPointerException when no flow node has been set.
     */
    public RuleTaskNode getRuleTaskNode() {
        return ruleTaskFlowNode.getRuleTaskNode();
    }

    public void setRuleTaskFlowNode(RuleTaskFlowNode ruleTaskFlowNode) {
        this.ruleTaskFlowNode = ruleTaskFlowNode;
    }

    public Long getTaskId() {
        return taskId;
    }

    public RuleTaskFlow getCurrent() {
        return current;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setCurrent(RuleTaskFlow current) {
        this.current = current;
    }


    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Calls the routing function once here, and next calls it again. A function whose answer
     * changes between calls can therefore make next disagree with what hasNext reported.
     */
    public boolean hasNext(){
        return routeFunction.apply(current)!=null;
    }

    public RuleTaskFlow next(){
        return routeFunction.apply(current);
    }

    public Function<RuleTaskFlow, RuleTaskFlow> getRouteFunction() {
        return routeFunction;
    }

    public void setRouteFunction(Function<RuleTaskFlow, RuleTaskFlow> routeFunction) {
        this.routeFunction = routeFunction;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }
}
