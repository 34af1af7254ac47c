/*
 * Maps the two amortization factor input modes, manual entry and associated metric, to the string
 * codes "0" and "1".
 */
package kd.epm.emr.business.rules.sharerule.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>摊销因子输入方式</p>
 */
public enum ShareFactorAmortizeInputTypeEnum {
    /**
     * 手工输入
     */
    MANUAL("0"),
    /**
     * 关联指标
     */
    ASSOCIATE_METRIC("1");

    private final String code;

    ShareFactorAmortizeInputTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans the constants in declaration order and returns the one whose code equals the argument;
     * null or any other string, e.g. "2", matches nothing and throws IllegalArgumentException with
     * a localized message.
     */
    public static ShareFactorAmortizeInputTypeEnum fromCode(String code) {
        for (ShareFactorAmortizeInputTypeEnum type : ShareFactorAmortizeInputTypeEnum.values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException(ResManager.loadKDString("无效的输入类型%s", "ShareFactorAmortizeInputTypeEnum_1", "epm-emr-business", code));
    }
}
