/*
 * Maps the stored string codes "0" and "1" to the two ways of handling multiple results, and
 * getByValue converts a code back to its constant.
 */
package kd.epm.emr.business.rules.derivationrule.enums;

/**
 * 多值结果处理
 */
public enum AssociatedMultiValueEnum {
    PICK_ONE("0"),  // 仅取一个执行生成
    NO_EXECUTE("1"); // 不执行生成

    private String value;

    AssociatedMultiValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans values() in declaration order, so getByValue("1") gives NO_EXECUTE, while null or an
     * unknown code returns null.
     */
    public static AssociatedMultiValueEnum getByValue(String value) {
        for (AssociatedMultiValueEnum associatedObjectTypeEnum : values()) {
            if (associatedObjectTypeEnum.getValue().equals(value)) {
                return associatedObjectTypeEnum;
            }
        }
        return null;
    }
}
