/*
 * Holds the coordinates of one data point: dimension entries, field entries and extra string
 * pairs. The setters store the given list and map references, and the getters return those same
 * instances, so changing a returned collection changes the locator.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DataLocatorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DimensionInfoDTO> dimensions;
    private List<FieldInfoDTO> fields;
    /**
     * Free-form string key-value extras; the map is null until set.
     */
    private Map<String, String> extraInfo;

    public DataLocatorDTO() {
        super();
    }

    public List<DimensionInfoDTO> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<DimensionInfoDTO> dimensions) {
        this.dimensions = dimensions;
    }

    public List<FieldInfoDTO> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfoDTO> fields) {
        this.fields = fields;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }
}
