/*
 * Maps each dimension number to the IHeadVo shown for it, in insertion order, along with a version
 * string and the entry's position in its Header. The index can be set only from within the
 * package, and Header refreshes it when an entry is fetched or iterated. After inserts or
 * removals, the stored index can be stale until the entry is read through Header again.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The header entry of one row or column: the member shown for each dimension (or field). */
public class HeadObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps first-insertion order; adding a member for an existing dimension
     * replaces it but keeps its position.
     */
    private final Map<String, IHeadVo> members = new LinkedHashMap<>();
    private String version;
    private int index;

    public HeadObject() {
    }

    public IHeadVo getSingleDimMember(String dimNumber) {
        return members.get(dimNumber);
    }

    /**
     * Returns the live map, so changes made through it change this head.
     */
    public Map<String, IHeadVo> getAllMemberMap() {
        return members;
    }

    public void addMember(String dimNumber, IHeadVo member) {
        members.put(dimNumber, member);
    }

    public int size() {
        return members.size();
    }

    /** Row (or column) index of this entry in its header. */
    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
