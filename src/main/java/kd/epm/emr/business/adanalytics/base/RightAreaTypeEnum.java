/*
 * Area-type codes: dimension "1" and field "2", exposed as strings through getType.
 */
package kd.epm.emr.business.adanalytics.base;

public enum RightAreaTypeEnum {

    DIM("1"),
    FIELD("2");
    private final String type;

    RightAreaTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
