/*
 * Read-write contract for the members kept in an IDimension's list. Number and dimension have
 * getters but no setters, so an implementation fixes them when it creates the member. Id, name,
 * view, parent, scope, offset, type and extra named property values may all change afterward.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;

/** A member of a sheet dimension, with its view, range scope and offset (for variable members). */
public interface IDimMember extends Serializable {

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getNumber();

    IDimension getDimension();

    String getViewNumber();

    void setViewNumber(String viewNumber);

    Long getViewId();

    void setViewId(Long viewId);

    String getParentNum();

    void setParentNum(String parentNum);

    int getScope();

    void setScope(int scope);

    int getOffset();

    void setOffset(int offset);

    String getType();

    void setType(String type);

    boolean isOriginType();

    void setOriginType(boolean originType);

    Object getPropertyValue(String property);

    void setPropertyValue(String property, Object value);
}
