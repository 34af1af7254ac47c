/*
 * Holds codes "0" and "1" for running an import rule before or after, read through getCode.
 */
package kd.epm.emr.business.enums;

public enum ShareImportRuleExecuteTypeEnum {
    /**
     * 之前
     */
    BEFORE("0"),
    /**
     * 之后
     */

    AFTER("1");

    private final String code;
    
    ShareImportRuleExecuteTypeEnum(String code) {
        this.code = code;
    }


    public String getCode() {
        return code;
    }

}
