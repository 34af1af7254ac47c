// Stand-in for the host platform: a rectangular area of a sheet, x = columns and y = rows (0-based, inclusive),
// made from numbers or from "A1:C5".
package kd.epm.epbs.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RangeModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private int x_start;
    private int x_end;
    private int y_start;
    private int y_end;

    public RangeModel(int xStart, int xEnd, int yStart, int yEnd) {
        this.x_start = xStart;
        this.x_end = xEnd;
        this.y_start = yStart;
        this.y_end = yEnd;
    }

    public RangeModel(String area) {
        String[] parts = area.trim().split(":");
        String end = parts.length > 1 ? parts[1] : parts[0];
        this.x_start = ExcelUtils.pos2X(parts[0]);
        this.y_start = ExcelUtils.pos2Y(parts[0]);
        this.x_end = ExcelUtils.pos2X(end);
        this.y_end = ExcelUtils.pos2Y(end);
    }

    public int getX_start() {
        return x_start;
    }

    public void setX_start(int xStart) {
        this.x_start = xStart;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public void setY_start(int yStart) {
        this.y_start = yStart;
    }

    public int getY_end() {
        return y_end;
    }

    public void setY_end(int yEnd) {
        this.y_end = yEnd;
    }

    public Integer getRowSize() {
        return y_end - y_start + 1;
    }

    public Integer getColSize() {
        return x_end - x_start + 1;
    }

    public boolean isRowInArea(int row) {
        return row >= y_start && row <= y_end;
    }

    public boolean isColInArea(int col) {
        return col >= x_start && col <= x_end;
    }

    public boolean checkIsInArea(int row, int col) {
        return isRowInArea(row) && isColInArea(col);
    }

    public boolean checkIsInArea(ICell cell) {
        return cell != null && checkIsInArea(cell.getRow(), cell.getCol());
    }

    /** Whether the other area shares a cell with this one. */
    public boolean checkIsInArea(RangeModel other) {
        return other != null && other.x_start <= x_end && other.x_end >= x_start
                && other.y_start <= y_end && other.y_end >= y_start;
    }

    /** The row indexes (true) or column indexes (false) of the area. */
    public List<Integer> getAllRowOrCols(boolean rows) {
        List<Integer> list = new ArrayList<>();
        for (int i = rows ? y_start : x_start; i <= (rows ? y_end : x_end); i++) {
            list.add(i);
        }
        return list;
    }

    public Point getStartPoint() {
        return new Point(x_start, y_start);
    }

    public Point getEndPoint() {
        return new Point(x_end, y_end);
    }

    public String getAreaRangeStr() {
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }

    @Override
    public String toString() {
        return getAreaRangeStr();
    }
}
