/*
 * Collects the outcome of each factor in an import as display lines, one list for successes and
 * one for failures; the counts are the list sizes.
 */
package kd.epm.emr.common.model.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a share factor import: the factors imported and those that failed, with the reason.
 */
public class ShareFactorImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> successes = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    public void addSuccess(String number, String name) {
        // Joins the parts with a space; a null part prints as "null".
        successes.add(number + " " + name);
    }

    public void addFail(String number, String name, String message) {
        // For example, addFail("F01", "Rent", "no domain") stores "F01 Rent: no domain".
        failures.add(number + " " + name + ": " + message);
    }

    public int getSuccessCount() {
        return successes.size();
    }

    public int getFailCount() {
        return failures.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getFailures() {
        return failures;
    }
}
