/*
 * Flat record of a member and its parent. Each of the two is described by id, number, name and
 * long number, all strings set one by one through setters.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;

public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /**
     * Kept alongside number; this class does not derive one from the other or check that they
     * agree.
     */
    private String longNumber;
    /**
     * The four parent fields copy the parent's identity into this record; a member set up without
     * them reads null for all four.
     */
    private String parentId;
    private String parentNumber;
    private String parentName;
    private String parentLongNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentLongNumber() {
        return parentLongNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }
}
