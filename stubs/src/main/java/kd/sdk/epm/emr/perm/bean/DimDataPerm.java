// Stand-in for the host platform: a dimension member permission row (permission value and member range).
package kd.sdk.epm.emr.perm.bean;

import kd.sdk.epm.epbs.dataperm.bean.AbstractDataPerm;

public class DimDataPerm extends AbstractDataPerm {
    private static final long serialVersionUID = 1L;
    private int permVal;
    private int range;

    public int getPermVal() {
        return permVal;
    }

    public void setPermVal(int permVal) {
        this.permVal = permVal;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
