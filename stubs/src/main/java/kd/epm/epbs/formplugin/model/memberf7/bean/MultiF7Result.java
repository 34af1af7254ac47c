// Stand-in for the host platform: the members chosen in a multi-select member selector.
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<EpbsSelectedMember> selectedMemberList;

    public MultiF7Result(List<EpbsSelectedMember> selectedMemberList) {
        this.selectedMemberList = selectedMemberList == null ? new ArrayList<>() : selectedMemberList;
    }

    public List<EpbsSelectedMember> getSelectedMemberList() {
        return selectedMemberList;
    }

    public void setSelectedMemberList(List<EpbsSelectedMember> selectedMemberList) {
        this.selectedMemberList = selectedMemberList;
    }

    /** The selector's display text: the chosen members' names (numbers where unnamed), comma-separated. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (EpbsSelectedMember m : selectedMemberList) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(m.getName() != null ? m.getName() : m.getNumber());
        }
        return sb.toString();
    }
}
