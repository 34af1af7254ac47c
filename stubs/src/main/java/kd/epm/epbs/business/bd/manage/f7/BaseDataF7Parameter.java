// Stand-in for the host platform: what a base-data F7 opens (its forms).
package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

public class BaseDataF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getF7FormId() {
        return "epbs_baseobjectf7";
    }

    public String getBaseDataF7FormId() {
        return "epbs_basedataf7";
    }
}
