/*
 * Pairs a field number with its member values; both are set only through the constructor, since
 * there are no setters.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;
import java.util.List;

/**
 * A field of a relational model and the values of it that a header row or column stands for.
 */
public class RelationMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * Elements are typed Object, so values of any field type fit here; the list is stored as
     * passed.
     */
    private List<Object> members;

    public RelationMember(String number, List<Object> members) {
        this.number = number;
        this.members = members;
    }

    public String getNumber() {
        return number;
    }

    public List<Object> getMembers() {
        return members;
    }
}
