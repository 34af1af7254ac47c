// Stand-in for the host platform: what a dynamic base-data F7 opens (its form).
package kd.epm.epbs.business.bd.manage.f7dy;

import java.io.Serializable;

public class BaseDataF7DyParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getBaseDataF7FormId() {
        return "epbs_basedata_dy_f7";
    }
}
