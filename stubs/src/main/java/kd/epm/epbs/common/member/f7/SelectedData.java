// Stand-in for the host platform: a member (or property value) picked in an F7, with its range.
package kd.epm.epbs.common.member.f7;

import java.io.Serializable;

public class SelectedData implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dimId;
    private Long id;
    private Long propId;
    private int scope;
    private boolean exclude;
    private String filterCondition;
    private Integer offset = 0;

    public SelectedData(Long dimId, Long id) {
        this.dimId = dimId;
        this.id = id;
    }

    public SelectedData(Long dimId, Long id, int scope) {
        this(dimId, id);
        this.scope = scope;
    }

    /** A property value: the property and the value's id. */
    public SelectedData(Long dimId, Long propId, long propValueId) {
        this(dimId, propValueId);
        this.propId = propId;
    }

    public Long getDimId() {
        return dimId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPropId() {
        return propId;
    }

    public void setPropId(Long propId) {
        this.propId = propId;
    }

    public int getScope() {
        return scope;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
