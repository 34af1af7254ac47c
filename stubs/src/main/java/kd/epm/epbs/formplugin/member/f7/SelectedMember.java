// Stand-in for the host platform: a member chosen in a member selector (id and range).
package kd.epm.epbs.formplugin.member.f7;

public class SelectedMember {

    private Long id;
    private int scope;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
