/*
 * Ties each spread region to the control key returned by getCode; getRowOrColEnum picks a header
 * region from a row/column flag.
 */
package kd.epm.emr.common.template.enums;

/** The spread controls of a template page: the middle sheet and the row/column header sheets. */
public enum RegionPositionEnum {
    MIDDLE_SPREAD("spreadcontainer"),
    ROW_SPREAD("rowspread"),
    COL_SPREAD("colspread");

    private final String code;

    RegionPositionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static RegionPositionEnum getRowOrColEnum(boolean isRow) {
        // true gives the row header sheet and false the column one; the middle sheet is never
        // returned.
        return isRow ? ROW_SPREAD : COL_SPREAD;
    }
}
