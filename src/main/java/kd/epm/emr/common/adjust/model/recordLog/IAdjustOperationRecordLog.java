/*
 * The contract through which adjustment tasks report progress: start, add successes, errors and
 * warnings, then end.
 */
package kd.epm.emr.common.adjust.model.recordLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Progress record of an adjustment operation: success count, errors and warnings, start and end.
 */
public interface IAdjustOperationRecordLog {

    void startLog();

    void endLog();

    void addErrorMsg(String msg);

    void addWarningMsg(String msg);

    void addSuccessCount();

    AtomicInteger getAtomicSuccessConut();
}
