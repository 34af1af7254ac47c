// Stand-in for the host platform: the members of one dimension in a generated rule scope: a member list, or a member with a range.
package kd.epm.epbs.business.rules.support.vo;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

public class RuleDimensionMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dimensionNumber;
    private final String viewNumber;
    private List<String> members;
    private Pair<String, Object> range;

    public RuleDimensionMember(String dimensionNumber, String viewNumber, List<String> members) {
        this.dimensionNumber = dimensionNumber;
        this.viewNumber = viewNumber;
        this.members = members;
    }

    public RuleDimensionMember(String dimensionNumber, String viewNumber, Pair<String, Object> range) {
        this.dimensionNumber = dimensionNumber;
        this.viewNumber = viewNumber;
        this.range = range;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public List<String> getMembers() {
        return members;
    }

    public Pair<String, Object> getRange() {
        return range;
    }

    public boolean isRangeEnable() {
        return range != null;
    }
}
