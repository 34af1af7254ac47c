/*
 * A list row that adds a data locator and a measure value to the identity fields inherited from
 * BaseInfoDTO; both references start null and are set by callers without checks.
 */
package kd.epm.emr.business.cardtrace.dto;

public class BaseListItemDTO extends BaseInfoDTO {

    private static final long serialVersionUID = 1L;

    private DataLocatorDTO dataLocator;
    private MeasureValueDTO measure;

    public BaseListItemDTO() {
        super();
    }

    public DataLocatorDTO getDataLocator() {
        return dataLocator;
    }

    public void setDataLocator(DataLocatorDTO dataLocator) {
        this.dataLocator = dataLocator;
    }

    public MeasureValueDTO getMeasure() {
        return measure;
    }

    public void setMeasure(MeasureValueDTO measure) {
        this.measure = measure;
    }
}
