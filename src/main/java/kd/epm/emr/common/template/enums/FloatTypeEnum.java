/*
 * The constants carry no code of their own, so only their names and ordinals identify them.
 */
package kd.epm.emr.common.template.enums;

/** Which way an area floats: not at all, by rows, by columns or both. */
public enum FloatTypeEnum {
    NONE, ROW, COL, ROWCOL
}
