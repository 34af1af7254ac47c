/*
 * Mutable implementation of IDimMember: number and dimension are fixed at construction, everything
 * else can be set later, and extra named properties go into a map created on first use. toString
 * returns the number, so members print by code rather than by name.
 */
package kd.epm.emr.common.spread.model;

import java.util.HashMap;
import java.util.Map;

public class DimMember implements IDimMember {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until setId is called instead of defaulting to 0; viewId behaves the
     * same way.
     */
    private Long id;
    private String name;
    private String number;
    private String type;
    private IDimension dimension;
    private String viewNumber;
    private Long viewId;
    private String parentNum;
    /**
     * scope and offset default to 0, and originType to false, until they are set.
     */
    private int scope;
    private int offset;
    private boolean originType;
    /**
     * Null until the first setPropertyValue, so a member with no extra properties allocates no
     * map.
     */
    private Map<String, Object> propertyValues;

    public DimMember(String name, String number, String type, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.type = type;
        this.dimension = dimension;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public String getViewNumber() {
        return viewNumber;
    }

    @Override
    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    @Override
    public String getParentNum() {
        return parentNum;
    }

    @Override
    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isOriginType() {
        return originType;
    }

    @Override
    public void setOriginType(boolean originType) {
        this.originType = originType;
    }

    @Override
    public Object getPropertyValue(String property) {
        // With no map yet, every lookup returns null, the same result as a property never set or
        // set to null.
        return propertyValues == null ? null : propertyValues.get(property);
    }

    @Override
    public void setPropertyValue(String property, Object value) {
        if (propertyValues == null) {
            // Starts at capacity 4, and HashMap grows it as entries are added.
            propertyValues = new HashMap<>(4);
        }
        // Setting the same property again replaces the old value, and a null value is stored as
        // given.
        propertyValues.put(property, value);
    }

    @Override
    public String toString() {
        // Can return null, since the constructor accepts a null number.
        return number;
    }
}
