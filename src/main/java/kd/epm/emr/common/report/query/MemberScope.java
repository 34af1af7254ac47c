/*
 * Serializable pair of a member number and an integer scope code. It has a no-argument constructor
 * and setters so it can be filled field by field, and scope defaults to 0 until set.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;

/** A member and the range around it (a range enum value). */
public class MemberScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private int scope;

    public MemberScope() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
