/*
 * Carries the inputs of one flow run: the cached flow context, operation type, EC flag, affected
 * organization ids and submission range. Every value is set through the constructor and can be
 * read or replaced with plain getters and setters.
 */
package kd.epm.emr.business.allinone.flow.executor;

import java.util.Set;

import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;

public class McFlowExecuteContext {
    /**
     * 操作类型
     */
    private StageOpTypeEnum opEnum;

    /**
     * 是否为EC流程
     */
    private boolean isEC;

    /**
     * 执行操作涉及到的组织id集
     */
    private Set<Long> orgSet;

    /**
     * 提交范围
     */
    private RangeEnum rangeEnum;
    //缓存上下文
    private McFlowContext  flowContext;

    /**
     * Stores each argument by reference, so later changes the caller makes to orgSet or
     * flowContext are seen through this object.
     */
    public McFlowExecuteContext(McFlowContext flowContext, StageOpTypeEnum opEnum, boolean isEC, Set<Long> orgSet,  RangeEnum rangeEnum) {
        this.flowContext = flowContext;
        this.opEnum = opEnum;
        this.isEC = isEC;
        this.orgSet = orgSet;
        this.rangeEnum = rangeEnum;
    }

    public StageOpTypeEnum getOpEnum() {
        return opEnum;
    }

    public void setOpEnum(StageOpTypeEnum opEnum) {
        this.opEnum = opEnum;
    }

    public boolean isEC() {
        return isEC;
    }

    public void setEC(boolean EC) {
        isEC = EC;
    }

    public Set<Long> getOrgSet() {
        return orgSet;
    }

    public void setOrgSet(Set<Long> orgSet) {
        this.orgSet = orgSet;
    }

    public RangeEnum getRangeEnum() {
        return rangeEnum;
    }

    public void setRangeEnum(RangeEnum rangeEnum) {
        this.rangeEnum = rangeEnum;
    }

    public McFlowContext getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(McFlowContext flowContext) {
        this.flowContext = flowContext;
    }
}
