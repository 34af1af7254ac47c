// Stand-in for the host platform: the columns of relation-model rows.
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RdResultSetMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RdColumn> colMetaDatas = new ArrayList<>();

    public List<RdColumn> getColMetaDatas() {
        return colMetaDatas;
    }

    public void setColMetaDatas(List<RdColumn> colMetaDatas) {
        this.colMetaDatas = colMetaDatas;
    }

    /** The position of a column (case-insensitive), or -1. */
    public int indexOf(String name) {
        for (RdColumn c : colMetaDatas) {
            if (c.getMdName().equalsIgnoreCase(name)) {
                return c.getColIndex();
            }
        }
        return -1;
    }
}
