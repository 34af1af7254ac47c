// Stand-in for the host platform: one data permission row handed to the SDK (member number and view).
package kd.sdk.epm.epbs.dataperm.bean;

import java.io.Serializable;

public abstract class AbstractDataPerm implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String viewNumber;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
