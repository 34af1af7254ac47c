/*
 * Serializable rectangle of spreadsheet cells, held as 0-based start row and column plus row and
 * column counts. It converts between that form and A1 range text: the string constructor parses
 * letters to a column and digits to a row, and toString writes the same form back.
 */
package kd.epm.emr.common.spread.command.rangedefined;

import java.io.Serializable;

/** A rectangular cell area: start row r, start column c (0-based), row count rc and column count cc. */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;
    private int rc;
    private int cc;

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /** From an Excel range such as "B2:D5" (or a single cell "B2"). */
    public CellArea(String range) {
        // Upper-casing lets "b2:d5" parse. Because min and abs are used below, reversed corners
        // such as "D5:B2" give the same area. Example "B2:D5": start {1,1}, end {4,3}, so r=1,
        // c=1, rc=4, cc=3.
        String[] parts = range.trim().toUpperCase().split(":");
        int[] start = parse(parts[0]);
        int[] end = parts.length > 1 ? parse(parts[1]) : start;
        this.r = Math.min(start[0], end[0]);
        this.c = Math.min(start[1], end[1]);
        this.rc = Math.abs(end[0] - start[0]) + 1;
        this.cc = Math.abs(end[1] - start[1]) + 1;
    }

    /**
     * Returns {row, column}, both 0-based. Letters are read in base 26 with A=1, so "AA10" gives
     * col 27 and returns {9, 26}. It throws when the text has no letters or no digits.
     */
    private static int[] parse(String pos) {
        int i = 0;
        int col = 0;
        while (i < pos.length() && Character.isLetter(pos.charAt(i))) {
            col = col * 26 + (pos.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == pos.length()) {
            throw new IllegalArgumentException("Not a cell position: " + pos);
        }
        return new int[]{Integer.parseInt(pos.substring(i)) - 1, col - 1};
    }

    /**
     * Reverses the column part of parse: col 26 gives n=27, which emits "A" twice, giving "AA".
     */
    private static String colName(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            sb.insert(0, (char) ('A' + (n - 1) % 26));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    /** The Excel range, e.g. "B2:D5". */
    @Override
    public String toString() {
        return colName(c) + (r + 1) + ":" + colName(c + cc - 1) + (r + rc);
    }
}
