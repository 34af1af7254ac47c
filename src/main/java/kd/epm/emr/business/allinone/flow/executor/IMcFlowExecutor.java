/*
 * Declares one method that runs a flow operation for the given context.
 */
package kd.epm.emr.business.allinone.flow.executor;

import kd.epm.emr.common.allinone.model.ResultBox;

/**
 * @Description allinone 组织流程执行器-接口定义
 */
public interface IMcFlowExecutor {
    ResultBox doSubmit(McFlowExecuteContext ctx);
}
