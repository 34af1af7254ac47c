// Stand-in for the host platform: a member as a template or query refers to it (by number and view, with a range, or a property value).
package kd.epm.epbs.common.model;

public interface IDimensionMember extends IBaseEntry, IViewInfo, IParSonInfo {
    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    int getScope();

    void setScope(int scope);

    Long getViewId();

    void setViewId(Long viewId);

    String getViewNumber();

    void setViewNumber(String viewNumber);

    String getType();

    void setType(String type);

    Integer getOffset();

    void setOffset(Integer offset);

    String getLongNumber();

    String getParentNum();

    String getOriginType();

    void setOriginType(String originType);

    boolean isOriginType(String originType);

    PropertyValueEntry getPropertyValue();

    void setPropertyValue(PropertyValueEntry propertyValue);
}
