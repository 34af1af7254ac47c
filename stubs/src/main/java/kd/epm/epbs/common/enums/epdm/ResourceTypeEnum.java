// Stand-in for the host platform: kinds of data resources of a flow node ("modelType").
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    DataStruct("datastruct"),
    DataTable("datatable");

    private final String number;

    ResourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
