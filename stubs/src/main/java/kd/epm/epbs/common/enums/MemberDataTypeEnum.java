// Stand-in for the host platform: data types of members (their "datatype" code).
package kd.epm.epbs.common.enums;

public enum MemberDataTypeEnum {
    DEFAULT("0", "默认"),
    CURRENCY("1", "金额"),
    NUMBER("2", "数值"),
    RATIO("3", "比例"),
    TXT("4", "文本"),
    DATETP("5", "日期"),
    ENUMTP("6", "枚举");

    private final String code;
    private final String name;

    MemberDataTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /** Numeric types, which dynamic calculation can compute. */
    public static boolean isDyCalc(String code) {
        return DEFAULT.code.equals(code) || CURRENCY.code.equals(code) || NUMBER.code.equals(code) || RATIO.code.equals(code);
    }
}
