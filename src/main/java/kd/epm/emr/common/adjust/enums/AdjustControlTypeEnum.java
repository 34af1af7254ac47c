/*
 * Plain constants without codes or labels, compared only by identity.
 */
package kd.epm.emr.common.adjust.enums;

/**
 * Kinds of page controls whose visibility and enabled state the adjustment page manages.
 */
public enum AdjustControlTypeEnum {
    BTN_CONTROL, TEXT_CONTROL, BASEDATA_CONTROL
}
