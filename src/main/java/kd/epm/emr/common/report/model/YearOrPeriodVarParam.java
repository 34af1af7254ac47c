/*
 * Describes how a template gives a year or period member, as immutable values that are set once
 * through the constructor.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;

/** A year or period member as given in a template: a variable (with offset and scope) or a fixed member. */
public class YearOrPeriodVarParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int offset;
    private final boolean exitVar;
    private final String oriNum;
    /**
     * An Integer, so it can be null; callers must check before unboxing it.
     */
    private final Integer varScope;

    public YearOrPeriodVarParam(int offset, boolean exitVar, String oriNum, Integer varScope) {
        this.offset = offset;
        this.exitVar = exitVar;
        this.oriNum = oriNum;
        this.varScope = varScope;
    }

    public int getOffset() {
        return offset;
    }

    /** The member is a variable. */
    public boolean isExitVar() {
        return exitVar;
    }

    /**
     * Stored as given, without checking against the exit-variable flag.
     */
    public String getOriNum() {
        return oriNum;
    }

    public Integer getVarScope() {
        return varScope;
    }
}
