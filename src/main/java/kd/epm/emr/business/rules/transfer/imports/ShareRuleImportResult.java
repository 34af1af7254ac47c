/*
 * Collects the outcome of a share rule import: counters for added and updated records, failure
 * messages and the numbers of records imported successfully. Callers increment or append as each
 * record is handled and read the totals at the end.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 导入结果封装类
 */
public class ShareRuleImportResult implements Serializable {
    private static final long serialVersionUID = -7284931056482719843L;

    private int addCount = 0;
    private int updateCount = 0;
    private List<String> failedMessages = new ArrayList<>();
    private List<String> successNumbers = new ArrayList<>();

    public void incrementAdd() { addCount++; }

    public void incrementUpdate() { updateCount++; }

    public void addFailedMessage(String message) { failedMessages.add(message); }

    public void addSuccessNumber(String number) { successNumbers.add(number); }

    public boolean hasFailure() { return !failedMessages.isEmpty(); }

    /**
     * True when the failures reach or exceed the given total, so a total of 0 always counts as all
     * failed.
     */
    public boolean isAllFailed(int totalCount) { return failedMessages.size() >= totalCount; }

    public int getAddCount() { return addCount; }

    public int getUpdateCount() { return updateCount; }

    public List<String> getFailedMessages() { return failedMessages; }

    public String getSuccessNumbers() { return String.join(",", successNumbers); }
}
