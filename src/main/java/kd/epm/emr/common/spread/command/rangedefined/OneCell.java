/*
 * Immutable serializable cell implementing ICell: a row, a column and a value, all fixed at
 * construction. The value may be any object, including null, and is returned exactly as stored.
 */
package kd.epm.emr.common.spread.command.rangedefined;

import java.io.Serializable;

import kd.epm.epbs.common.util.ICell;

/** A single cell with the value to show in it. */
public class OneCell implements ICell, Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final int col;
    private final Object value;

    public OneCell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
