/*
 * Maps the stored codes "0", "1" and "2" to the three derivation types, and getByValue resolves a
 * code back to its constant.
 */
package kd.epm.emr.business.rules.derivationrule.enums;

/**
 * 派生类型
 */
public enum DerivationTypeEnum {
    CONDITION("0"),  // 条件派生
    ASSOCIATE("1"),  // 关联派生
    MAPPING("2"); // 映射维度

    private String value;

    DerivationTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the first constant whose code equals the argument, so "0" gives CONDITION; null or
     * an unmatched code gives null, and callers need a null check.
     */
    public static DerivationTypeEnum getByValue(String value) {
        for (DerivationTypeEnum derivationTypeEnum : values()) {
            if (derivationTypeEnum.getValue().equals(value)) {
                return derivationTypeEnum;
            }
        }
        return null;
    }
}
