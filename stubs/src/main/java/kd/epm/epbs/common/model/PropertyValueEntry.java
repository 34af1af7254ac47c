// Stand-in for the host platform: a property value as a template refers to it (value id/name/number, property, filter, range).
package kd.epm.epbs.common.model;

import java.io.Serializable;

public class PropertyValueEntry implements IBaseEntry, Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    private Long propId;
    private String propNum;
    private String filterCondition;
    private int scope;

    public PropertyValueEntry() {
    }

    public PropertyValueEntry(Long id, String name, String number, Long propId, String propNum,
            String filterCondition, Integer scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.propId = propId;
        this.propNum = propNum;
        this.filterCondition = filterCondition;
        this.scope = scope == null ? 0 : scope;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getPropId() {
        return propId;
    }

    public void setPropId(Long propId) {
        this.propId = propId;
    }

    public String getPropNum() {
        return propNum;
    }

    public void setPropNum(String propNum) {
        this.propNum = propNum;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
