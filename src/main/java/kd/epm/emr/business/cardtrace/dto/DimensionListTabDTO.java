/*
 * Tab content made of summary figures over a table; it has the same shape as FieldListTabDTO but
 * is a separate type.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DimensionListTabDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<NumericItemDTO> numerics;
    private List<DetailColumnDefDTO> columns;
    /**
     * Each row maps a column key to text; a column whose key is absent from a row reads as null
     * from that map.
     */
    private List<Map<String, String>> rows;

    public List<NumericItemDTO> getNumerics() {
        return numerics;
    }

    public void setNumerics(List<NumericItemDTO> numerics) {
        this.numerics = numerics;
    }

    public List<DetailColumnDefDTO> getColumns() {
        return columns;
    }

    public void setColumns(List<DetailColumnDefDTO> columns) {
        this.columns = columns;
    }

    public List<Map<String, String>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, String>> rows) {
        this.rows = rows;
    }
}
