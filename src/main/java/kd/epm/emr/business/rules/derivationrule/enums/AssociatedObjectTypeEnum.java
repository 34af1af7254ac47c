/*
 * Maps the stored codes "0", "1" and "2" to the three kinds of associated object, and getByValue
 * turns a code back into its constant.
 */
package kd.epm.emr.business.rules.derivationrule.enums;

/**
 * 派生关联类型
 */
public enum AssociatedObjectTypeEnum {
    EMR_BIZMODEL("0"),  // 业务模型
    EMR_BASEDATA("1"),  // 基础资料
    ENTITY_OBJECT("2"); // 实体

    private String value;

    AssociatedObjectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares each constant's code with equals, so getByValue("2") yields ENTITY_OBJECT, while
     * null or any other code yields null.
     */
    public static AssociatedObjectTypeEnum getByValue(String value) {
        for (AssociatedObjectTypeEnum associatedObjectTypeEnum : values()) {
            if (associatedObjectTypeEnum.getValue().equals(value)) {
                return associatedObjectTypeEnum;
            }
        }
        return null;
    }
}
