// Stand-in for the host platform: a member (or a field condition code) of a rule scope with its range.
package kd.epm.epbs.business.rules.models;

public class RuleMember implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String range;
    private String rangeName;
    private Long dimensionId;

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

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getRangeName() {
        return rangeName;
    }

    public void setRangeName(String rangeName) {
        this.rangeName = rangeName;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /** The member as scripts write it: a member's (with an id) number, or the range value of a field condition. */
    public String getConverJsNumber() {
        if (id != null && !id.isEmpty() && number != null && !number.isEmpty()) {
            return number;
        }
        return number != null && !number.isEmpty() && range == null ? number : range != null ? range : number;
    }
}
