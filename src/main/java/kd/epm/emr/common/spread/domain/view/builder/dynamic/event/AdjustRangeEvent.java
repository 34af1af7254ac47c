/*
 * Immutable description of one insert or delete of rows or columns, passed to IAdjustRange
 * implementations. Example: axis 4, operation 0, offset -2 deletes rows 4 and 5, and later rows
 * move up by two.
 */
package kd.epm.emr.common.spread.domain.view.builder.dynamic.event;

import java.io.Serializable;

/**
 * A shift of rows or columns: at axis, operation 0 for rows (else columns), offset positive for
 * inserted and negative for deleted lines; rev inserts after the axis.
 */
public class AdjustRangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int axis;
    private final int operation;
    private final int offSet;
    private final boolean check;
    private final boolean rev;

    public AdjustRangeEvent(int axis, int operation, int offSet, boolean check, boolean rev) {
        this.axis = axis;
        this.operation = operation;
        this.offSet = offSet;
        this.check = check;
        this.rev = rev;
    }

    public int getAxis() {
        return axis;
    }

    public int getOperation() {
        return operation;
    }

    public int getOffSet() {
        return offSet;
    }

    /**
     * Any operation value other than 0 is treated as a column operation.
     */
    public boolean isOperateRow() {
        return operation == 0;
    }

    public boolean isCheck() {
        return check;
    }

    public boolean isRev() {
        return rev;
    }
}
