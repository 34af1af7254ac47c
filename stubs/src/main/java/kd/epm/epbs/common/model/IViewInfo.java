// Stand-in for the host platform: something that sits in a member view.
package kd.epm.epbs.common.model;

public interface IViewInfo {
    Long getViewId();

    void setViewId(Long viewId);

    String getViewNumber();

    void setViewNumber(String viewNumber);
}
