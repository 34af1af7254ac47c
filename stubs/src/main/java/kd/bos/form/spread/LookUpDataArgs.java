// Stand-in for the host platform: a spreadsheet cell's look-up request (cell, typed text, paging).
package kd.bos.form.spread;

public class LookUpDataArgs {

    private final int r;
    private final int c;
    private final String value;
    private final int countStart;
    private final int countEnd;

    public LookUpDataArgs(int r, int c, String value, int countStart, int countEnd) {
        this.r = r;
        this.c = c;
        this.value = value;
        this.countStart = countStart;
        this.countEnd = countEnd;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getValue() {
        return value;
    }

    /** The like pattern around the typed text. */
    public String getLeft() {
        return "%";
    }

    public String getRight() {
        return "%";
    }

    public int getCountStart() {
        return countStart;
    }

    public int getCountEnd() {
        return countEnd;
    }
}
