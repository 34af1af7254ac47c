/*
 * Serializable holder pairing two lists of field columns, one for dimensions and one for measures.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DimensionAndMeasureDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, so a new instance can be appended to at once; the setters replace
     * the list reference itself, so setting null makes the getter return null.
     */
    protected List<FieldColumn> dimensions = new ArrayList<FieldColumn>(1);
    protected List<FieldColumn> measures = new ArrayList<FieldColumn>(1);

    public List<FieldColumn> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<FieldColumn> dimensions) {
        this.dimensions = dimensions;
    }

    public List<FieldColumn> getMeasures() {
        return measures;
    }

    public void setMeasures(List<FieldColumn> measures) {
        this.measures = measures;
    }
}
