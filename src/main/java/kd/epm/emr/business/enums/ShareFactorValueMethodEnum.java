/*
 * Holds the two factor value method codes "0" and "1"; getType parses the code to an int, and
 * toString returns the raw code.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.util.NumberUtil;

public enum ShareFactorValueMethodEnum {
    /**
     * 接受对象
     */
    ACCEPT_OBJECT("0"),
    /**
     * 映射关系
     */
    MAPPING_RELATION("1");


    private final String code;

    ShareFactorValueMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return NumberUtil.toInt(code);
    }


    @Override
    public String toString() {
        return code;
    }

}
