/*
 * Describes a rectangle of cells that share a colour, as a plain mutable value.
 */
package kd.epm.emr.common.report;

import java.io.Serializable;

/** A rectangle of cells sharing one colour: start row r, start column c, row count rc, column count cc. */
public class CellColorRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;
    private int c;
    private int rc;
    private int cc;

    /**
     * Arguments come in the order start row, start column, row count, column count, and none are
     * checked. For example, (2, 3, 2, 4) covers rows 2–3 and columns 3–6.
     */
    public CellColorRange(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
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
}
