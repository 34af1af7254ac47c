// Stand-in for the host platform: a base-data entity a relation field may refer to.
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

public class RelationFieldBaseDatasBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bdValue;
    private String bdName;

    public String getBdValue() {
        return bdValue;
    }

    public void setBdValue(String bdValue) {
        this.bdValue = bdValue;
    }

    public String getBdName() {
        return bdName;
    }

    public void setBdName(String bdName) {
        this.bdName = bdName;
    }

}
