// Stand-in for the host platform: a member chosen through the SDK: member number, view number, range scope.
package kd.sdk.epm.emr.dataquery.dto;

import java.io.Serializable;

public class EmrSelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String val;
    private String viewNumber;
    private int scope;

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
