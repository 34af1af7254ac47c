// Stand-in for the host platform: a cell area (A1:B5); rows and columns are 0-based, "$" marks are kept.
package kd.epm.epbs.common.formula.expr;

public class AreaExpr extends Expression {
    private final String name;
    private final ReferenceExpr start;
    private final ReferenceExpr end;

    public AreaExpr(String name) {
        String[] parts = name.split(":");
        this.name = name;
        this.start = new ReferenceExpr(parts[0]);
        this.end = new ReferenceExpr(parts[1]);
    }

    public String getName() {
        return name;
    }

    public int getStart_row() {
        return start.getRow();
    }

    public void setStart_row(int row) {
        start.setRow(row);
    }

    public int getStart_col() {
        return start.getCol();
    }

    public void setStart_col(int col) {
        start.setCol(col);
    }

    public int getEnd_row() {
        return end.getRow();
    }

    public void setEnd_row(int row) {
        end.setRow(row);
    }

    public int getEnd_col() {
        return end.getCol();
    }

    public void setEnd_col(int col) {
        end.setCol(col);
    }

    @Override
    public String toString() {
        return start + ":" + end;
    }
}
