// Stand-in for the host platform: a column of a flow's preview.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class IMColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private String code;
    private String name;
    private int width;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
