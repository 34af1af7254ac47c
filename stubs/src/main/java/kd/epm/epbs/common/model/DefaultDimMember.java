// Stand-in for the host platform: a plain member reference (id, name, number, range, view, parent number, type, offset, property value).
package kd.epm.epbs.common.model;

import java.io.Serializable;

public class DefaultDimMember implements IDimensionMember, Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    private int scope;
    private Long viewId;
    private String viewNumber;
    private String parentNum;
    private String longNumber;
    private String type;
    private Integer offset = 0;
    private String originType;
    private PropertyValueEntry propertyValue;

    public DefaultDimMember() {
    }

    public DefaultDimMember(Long id, String name, String number, int scope) {
        this(id, name, number, scope, null, null, null);
    }

    public DefaultDimMember(Long id, String name, String number, Integer scope, Long viewId, String viewNumber,
            String parentNumber) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope == null ? 0 : scope;
        this.viewId = viewId;
        this.viewNumber = viewNumber;
        this.parentNum = parentNumber;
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

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getParentNum() {
        return parentNum;
    }

    public String getOriginType() {
        return originType;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public boolean isOriginType(String originType) {
        return originType != null && originType.equals(this.originType);
    }

    public PropertyValueEntry getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(PropertyValueEntry propertyValue) {
        this.propertyValue = propertyValue;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }
}
