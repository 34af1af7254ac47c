// Stand-in for the host platform: a column of relation-model rows: field number, position, data type code.
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;

public class RdColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mdName;
    private final int colIndex;
    private final String dataType;

    public RdColumn(String mdName, int colIndex, String dataType) {
        this.mdName = mdName;
        this.colIndex = colIndex;
        this.dataType = dataType;
    }

    public String getMdName() {
        return mdName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getDataType() {
        return dataType;
    }
}
