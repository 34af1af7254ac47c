/*
 * Maps the two sides to the stored codes "0" and "1"; the enum has no lookup from code back to
 * constant.
 */
package kd.epm.emr.common.adjust.enums;

/**
 * Side of a linkage mapping item: source or target.
 */
public enum AdjustLinkageTypeEnum {

    SRC("0"), TAR("1");

    private final String type;

    AdjustLinkageTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
