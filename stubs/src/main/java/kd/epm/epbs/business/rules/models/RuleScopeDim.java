// Stand-in for the host platform: one dimension (or field) of a rule scope: the members it takes and the ones it excludes.
package kd.epm.epbs.business.rules.models;

import java.util.List;

public class RuleScopeDim implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String fieldNumber;
    private List<RuleMember> members = new java.util.ArrayList<>();
    private List<RuleMember> excepts = new java.util.ArrayList<>();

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

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public List<RuleMember> getMembers() {
        return members;
    }

    public void setMembers(List<RuleMember> members) {
        this.members = members;
    }

    public List<RuleMember> getExcepts() {
        return excepts;
    }

    public void setExcepts(List<RuleMember> excepts) {
        this.excepts = excepts;
    }

    /** The id as a number (0 when empty). */
    public long getLongId() {
        return id == null || id.isEmpty() ? 0L : Long.parseLong(id);
    }
}
