// Stand-in for the host platform: a factor (field or member) referenced by a rule expression.
package kd.epm.epbs.business.rules.models;

import java.util.List;

public class RuleFactor implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private List<RuleMember> members = new java.util.ArrayList<>();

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

    public List<RuleMember> getMembers() {
        return members;
    }

    public void setMembers(List<RuleMember> members) {
        this.members = members;
    }
}
