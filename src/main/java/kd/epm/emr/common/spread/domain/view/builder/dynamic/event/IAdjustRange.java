/*
 * Interface for things anchored to a sheet range that must move when rows or columns change.
 * Implementations supply adjustRange and may call doAdjustRange to recompute each corner position.
 * The one-argument adjustRange passes isFromReport as false.
 */
package kd.epm.emr.common.spread.domain.view.builder.dynamic.event;

/** Something placed on a sheet range that follows row/column inserts and deletes. */
public interface IAdjustRange {

    void adjustRange(AdjustRangeEvent event, boolean isFromReport);

    default void adjustRange(AdjustRangeEvent event) {
        adjustRange(event, false);
    }

    /**
     * The cell pos ("B3") of a range start (isEnd false) or end after the event. Inserted lines
     * at the axis (after it when rev) move a start lying after the axis and an end lying on or
     * after it, so a range holding the axis grows. A start on a deleted line moves to the first
     * line after the deleted ones, an end to the line before them; "#" when the lines from the
     * start to endPos are all deleted.
     */
    default String doAdjustRange(AdjustRangeEvent event, String pos, boolean isEnd, String endPos) {
        boolean isRow = event.isOperateRow();
        int x = kd.epm.epbs.common.util.ExcelUtils.pos2X(pos);
        int y = kd.epm.epbs.common.util.ExcelUtils.pos2Y(pos);
        // Only the coordinate on the affected axis changes; the other one is passed through
        // unchanged to xy2Pos.
        int line = isRow ? y : x;
        int axis = event.getAxis();
        int offset = event.getOffSet();
        // Insert example with axis 3 and offset 2: a start at 3 stays, an end at 3 moves to 5, and
        // any line at 4 moves to 6.
        if (offset > 0) {
            if (line > axis || (isEnd && line == axis)) {
                line += offset;
            }
        } else if (offset < 0) {
            // last is the final deleted line; axis 4 with offset -2 gives 5. A line at 7 moves to
            // 5. A start at 4 whose end is at 9 stays at 4. An end at 5 moves to 3.
            int last = axis - offset - 1;
            if (line > last) {
                line += offset;
            } else if (line >= axis) {
                if (isEnd) {
                    line = axis - 1;
                } else {
                    int endLine = isRow ? kd.epm.epbs.common.util.ExcelUtils.pos2Y(endPos) : kd.epm.epbs.common.util.ExcelUtils.pos2X(endPos);
                    if (endLine <= last) {
                        return "#";
                    }
                    line = axis;
                }
                // Reached when a delete from axis 0 leaves an end at -1, so an end before the
                // first line is reported as "#".
                if (line < 0) {
                    return "#";
                }
            }
        }
        return isRow ? kd.epm.epbs.common.util.ExcelUtils.xy2Pos(x, line) : kd.epm.epbs.common.util.ExcelUtils.xy2Pos(line, y);
    }
}
