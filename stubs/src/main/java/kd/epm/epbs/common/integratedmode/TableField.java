// Stand-in for the host platform: a field of a flow node's table (JSON bean).
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class TableField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    private String alias;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
