/*
 * Each constant is a single insert or delete of a row or column; there is no reverse lookup from
 * the method name.
 */
package kd.epm.emr.common.template.enums;

/** Row/column operations asked by the spread; getMethod() is the client's name of it. */
public enum RowColExcuteEnum {
    INSERTROW("insertRow"),
    INSERTCOL("insertCol"),
    DELETEROW("deleteRow"),
    DELETECOL("deleteCol");

    private final String method;

    RowColExcuteEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
