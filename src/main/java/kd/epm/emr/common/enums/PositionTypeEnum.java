/*
 * Plain enum with no stored code; callers use the constants or their names.
 */
package kd.epm.emr.common.enums;

/**
 * Where a dimension sits in an analysis sheet: on the rows, on the columns or on both.
 */
public enum PositionTypeEnum {
    ONROW, ONCOL, ONCROSS
}
