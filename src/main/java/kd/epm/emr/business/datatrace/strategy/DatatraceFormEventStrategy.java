/*
 * Strategy contract: execute runs against a context, returning an error message.
 */
package kd.epm.emr.business.datatrace.strategy;

import kd.epm.emr.business.datatrace.DatatraceFormContext;

public interface DatatraceFormEventStrategy {
    String execute(DatatraceFormContext context);
}
