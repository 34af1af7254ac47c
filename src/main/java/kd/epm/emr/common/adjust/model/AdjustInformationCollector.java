/*
 * Keeps errors and warnings in separate row-keyed maps, creating a row's list when the first
 * message arrives for that row.
 */
package kd.epm.emr.common.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the messages of spread validators per sheet row. Any error makes the check fail;
 * plain messages (warnings) do not.
 */
public class AdjustInformationCollector {

    /**
     * A TreeMap keeps the rows in ascending numeric order, so row 2 is listed before row 10.
     */
    private final Map<Integer, List<String>> errorMsgs = new TreeMap<>();
    private final Map<Integer, List<String>> msgs = new TreeMap<>();

    public void collectErrorMsg(int row, String msg) {
        errorMsgs.computeIfAbsent(row, k -> new ArrayList<>()).add(msg);
    }

    public void collectMsg(int row, String msg) {
        msgs.computeIfAbsent(row, k -> new ArrayList<>()).add(msg);
    }

    public boolean isSuccess() {
        return errorMsgs.isEmpty();
    }

    /**
     * Returns the live map, so callers can read or change the collected messages directly.
     */
    public Map<Integer, List<String>> getErrorMsgs() {
        return errorMsgs;
    }

    public Map<Integer, List<String>> getMsgs() {
        return msgs;
    }
}
