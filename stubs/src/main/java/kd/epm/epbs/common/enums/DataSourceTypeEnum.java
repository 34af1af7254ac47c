// Stand-in for the host platform: where business-model data is stored ("storagedbtype" values).
package kd.epm.epbs.common.enums;

public enum DataSourceTypeEnum {
    MDD("1"),
    MDDX("2"),
    RELATION("3");

    private final String number;

    DataSourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static DataSourceTypeEnum getDataSourceType(String number) {
        for (DataSourceTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
