// Stand-in for the host platform: a cell reference (A1, $B$2); row and column are 0-based, "$" marks are kept.
package kd.epm.epbs.common.formula.expr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.epbs.common.formula.ParseException;

public class ReferenceExpr extends Expression {
    static final Pattern REF = Pattern.compile("(\\$?)([A-Za-z]+)(\\$?)(\\d+)");
    private final String name;
    private final boolean fixCol;
    private final boolean fixRow;
    private int row;
    private int col;

    public ReferenceExpr(String name) {
        Matcher m = REF.matcher(name);
        if (!m.matches()) {
            throw new ParseException("not a cell reference: " + name);
        }
        this.name = name;
        this.fixCol = !m.group(1).isEmpty();
        this.fixRow = !m.group(3).isEmpty();
        int c = 0;
        for (char ch : m.group(2).toUpperCase().toCharArray()) {
            c = c * 26 + (ch - 'A' + 1);
        }
        this.col = c - 1;
        this.row = Integer.parseInt(m.group(4)) - 1;
    }

    /** The text as written. */
    public String getName() {
        return name;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /** The reference as it stands now, e.g. B5. */
    public String getAxis() {
        return colName(col) + (row + 1);
    }

    static String colName(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col;
        do {
            sb.insert(0, (char) ('A' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return sb.toString();
    }

    @Override
    public String toString() {
        return (fixCol ? "$" : "") + colName(col) + (fixRow ? "$" : "") + (row + 1);
    }
}
