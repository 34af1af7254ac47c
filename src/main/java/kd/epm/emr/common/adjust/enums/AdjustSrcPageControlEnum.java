/*
 * MANUAL_ADJUST is the only page, and it keys the control maps in EmrAdjustControlConstant.
 */
package kd.epm.emr.common.adjust.enums;

/**
 * The page that shows an adjustment; each page has its own set of managed controls.
 */
public enum AdjustSrcPageControlEnum {
    MANUAL_ADJUST
}
