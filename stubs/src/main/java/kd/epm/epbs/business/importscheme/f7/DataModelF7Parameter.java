// Stand-in for the host platform: parameters of the data-model F7 (the form it opens).
package kd.epm.epbs.business.importscheme.f7;

import java.io.Serializable;

public class DataModelF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getF7FormId() {
        return "epbs_dm_listf7";
    }
}
