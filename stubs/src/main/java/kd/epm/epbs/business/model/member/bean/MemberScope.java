// Stand-in for the host platform: a member (or, when not a member, a property value) with a range, as a data-clear filter gives it.
package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

public class MemberScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private int scope;
    private boolean member;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

}
