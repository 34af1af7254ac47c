// Stand-in for the host platform: the member of a common (page) dimension a calculation runs for.
package kd.epm.epbs.business.formula.model;

import java.io.Serializable;

public class CalMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long viewId;
    private final String viewNumber;
    private final String parentNum;
    private final String oriNum;
    private final Long id;
    private final String number;
    private final String name;

    public CalMember(Long viewId, String viewNumber, String parentNum, String oriNum, Long id, String number, String name) {
        this.viewId = viewId;
        this.viewNumber = viewNumber;
        this.parentNum = parentNum;
        this.oriNum = oriNum;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public String getParentNum() {
        return parentNum;
    }

    public String getOriNum() {
        return oriNum;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
