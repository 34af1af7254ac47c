/*
 * Collects success counts, errors and warnings of an adjustment operation in thread-safe fields.
 * When it ends, it copies them onto the progress row it was built from and saves that row. Child
 * records made by addChildRecord forward every message and success to their parent as it is added,
 * so the root always holds the totals of all children without a merging step. Call startLog before
 * the work and endLog once after all children are done, since endLog reads the counts at that
 * moment.
 */
package kd.epm.emr.common.adjust.model.recordLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Progress record of an adjustment operation. Group tasks running in parallel write into the same
 * record, so it is thread-safe. A record made from a progress row (see AdjustLogOperationUtil)
 * writes its state back to that row when it ends; a child record adds its messages and counts
 * to its parent.
 */
public class AdjustOperationRecordLog implements IAdjustOperationRecordLog {

    public static final String PROGRESS_ENTITY = "emr_adjustprogressentity";

    private final AtomicInteger successCount = new AtomicInteger();
    private final List<String> errorMsgs = Collections.synchronizedList(new ArrayList<>());
    private final List<String> warningMsgs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Children are only tracked here; the forwarding in the add methods, not this list, is what
     * gives the parent its totals.
     */
    private final List<AdjustOperationRecordLog> children = Collections.synchronizedList(new ArrayList<>());
    private final AdjustOperationRecordLog parent;
    /**
     * Null for the no-argument constructor and for children; endLog then only stamps the end time.
     */
    private DynamicObject progressRow;
    private Date beginTime;
    private Date endTime;

    public AdjustOperationRecordLog() {
        this(null, null);
    }

    public AdjustOperationRecordLog(DynamicObject progressRow) {
        this(null, progressRow);
    }

    private AdjustOperationRecordLog(AdjustOperationRecordLog parent, DynamicObject progressRow) {
        this.parent = parent;
        this.progressRow = progressRow;
    }

    public AdjustOperationRecordLog addChildRecord() {
        // The child has no progress row, so only the root writes to the database.
        AdjustOperationRecordLog child = new AdjustOperationRecordLog(this, null);
        children.add(child);
        return child;
    }

    @Override
    public void startLog() {
        beginTime = new Date();
    }

    @Override
    public synchronized void endLog() {
        endTime = new Date();
        if (progressRow != null) {
            progressRow.set("endtime", endTime);
            progressRow.set("successcount", successCount.get());
            progressRow.set("errorcount", errorMsgs.size());
            // Status "1" when no error was recorded and "2" otherwise. For example, 10 successes
            // and 1 error save successcount 10, errorcount 1 and status "2".
            progressRow.set("status", errorMsgs.isEmpty() ? "1" : "2");
            progressRow.set("errormsg", String.join("\n", errorMsgs));
            progressRow.set("warningmsg", String.join("\n", warningMsgs));
            SaveServiceHelper.save(new DynamicObject[]{progressRow});
        }
    }

    @Override
    public void addErrorMsg(String msg) {
        errorMsgs.add(msg);
        if (parent != null) {
            // Forwarding is recursive, so a message added to a grandchild is stored at each level
            // up to the root.
            parent.addErrorMsg(msg);
        }
    }

    @Override
    public void addWarningMsg(String msg) {
        warningMsgs.add(msg);
        if (parent != null) {
            parent.addWarningMsg(msg);
        }
    }

    @Override
    public void addSuccessCount() {
        successCount.incrementAndGet();
        if (parent != null) {
            parent.addSuccessCount();
        }
    }

    /**
     * The live counter; a task that rolls back subtracts what it counted.
     */
    @Override
    public AtomicInteger getAtomicSuccessConut() {
        // The counter itself is returned, so a decrement through it changes only this record and
        // not its parent, because it bypasses the forwarding in addSuccessCount.
        return successCount;
    }

    public List<String> getErrorMsgs() {
        // A snapshot copy, so callers can iterate over it while tasks keep adding messages.
        return new ArrayList<>(errorMsgs);
    }

    public List<String> getWarningMsgs() {
        return new ArrayList<>(warningMsgs);
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

}
