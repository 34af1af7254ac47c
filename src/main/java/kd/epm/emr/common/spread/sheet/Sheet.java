/*
 * The concrete sheet. The no-argument and name-only constructors start with no rows and zero
 * columns, while the three-argument one pre-creates empty rows.
 */
package kd.epm.emr.common.spread.sheet;

/** The default sheet. */
public class Sheet extends AbstractSheet {

    private static final long serialVersionUID = 1L;

    public Sheet() {
        super();
    }

    public Sheet(String sheetName) {
        super();
        setSheetName(sheetName);
    }

    public Sheet(String sheetName, int rows, int cols) {
        super(sheetName, rows, cols);
    }
}
