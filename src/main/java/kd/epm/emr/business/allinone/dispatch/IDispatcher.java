/*
 * Contract for running one merge step, typed by the condition class each dispatcher accepts.
 */
package kd.epm.emr.business.allinone.dispatch;

import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;

public interface IDispatcher<T extends IMergeCondition> {

    void dispatchService(ExecuteContext _ctx, T condition);
}
