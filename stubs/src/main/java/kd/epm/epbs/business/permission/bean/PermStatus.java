// Stand-in for the host platform: the permission found for one combination of dimension members.
package kd.epm.epbs.business.permission.bean;

import kd.epm.epbs.common.enums.DataPermValEnum;

public class PermStatus {
    private final String[] dims;
    private final Object[] values;
    private final DataPermValEnum permVal;

    public PermStatus(String[] dims, Object[] values, DataPermValEnum permVal) {
        this.dims = dims;
        this.values = values;
        this.permVal = permVal;
    }

    public String[] getDims() {
        return dims;
    }

    public Object[] getValues() {
        return values;
    }

    public DataPermValEnum getPermVal() {
        return permVal;
    }
}
