/*
 * The grid contract used by callers: cell lookup with or without creation, row and column inserts
 * and deletes that keep cell positions current, several traversals, and layout and flag
 * properties. AbstractSheet supplies the shared implementation, which creates cells on demand and
 * checks a cell cap when the grid grows.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;

/** An in-memory grid of cells with the sheet's layout properties. */
public interface ISheet extends Serializable {

    String getSheetName();

    void setSheetName(String sheetName);

    /**
     * Creates the cell when it is missing, so a call can grow the sheet.
     */
    Cell getCell(int row, int col);

    Cell getCell(int row, int col, boolean create);

    /**
     * Never creates a cell; gives null outside the stored cells.
     */
    Cell getCellNotAdd(int row, int col);

    /**
     * The live backing rows; changing them bypasses renumbering.
     */
    List<List<Cell>> getTable();

    /** The cells of a row (null entries where no cell exists); empty beyond the last row. */
    List<Cell> getRow(int row);

    int getMaxRowCount();

    int getMaxColumnCount();

    /**
     * In AbstractSheet these return the same values as getMaxRowCount and getMaxColumnCount.
     */
    int getRealMaxRows();

    int getRealMaxCols();

    void insertRow(int row);

    /**
     * Inserts the new row below the given row.
     */
    void insertRowToBottom(int row);

    /** Inserts count empty rows at row, shifting down only the cells of columns colStart..colEnd. */
    void insertRangeRows(int colStart, int colEnd, int row, int count);

    void insertColumn(int col);

    /**
     * Inserts the new column to the right of the given column.
     */
    void insertColumnToRight(int col);

    void delRow(int row);

    void delColumn(int col);

    void clear();

    void iteratorCells(Consumer<Cell> consumer);

    /**
     * Stops at the first cell for which the predicate returns true.
     */
    void iteratorCellsByPredicateBreak(Predicate<Cell> predicate);

    void iteratorRangeCells(RangeModel range, Consumer<Cell> consumer);

    void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> consumer);

    void iteratorRangeCells(RangeModel range, boolean create, boolean acceptNull, Consumer<Cell> consumer);

    void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, Consumer<Cell> consumer);

    void iteratorRangeByPredicateBreak(int rowStart, int rowEnd, int colStart, int colEnd, Predicate<Cell> predicate);

    /**
     * A batched traversal. The consumer must advance count, and the result is where the next pass
     * starts, or (-1, -1) once the sheet is done.
     */
    Pair<Integer, Integer> iteratorCells4cal(Consumer<Cell> consumer, AtomicInteger count, int batch, int row, int col);

    int getValueAreaRowStart();

    void setValueAreaRowStart(int valueAreaRowStart);

    int getValueAreaColStart();

    void setValueAreaColStart(int valueAreaColStart);

    int getDimRowStart();

    void setDimRowStart(int dimRowStart);

    int getDimColStart();

    void setDimColStart(int dimColStart);

    boolean isIsdatachanged();

    void setIsdatachanged(boolean isdatachanged);

    boolean isStyleCell();

    void setStyleCell(boolean styleCell);

    boolean isUnCheckSize();

    /**
     * When true, growth and inserts skip the cell-cap check.
     */
    void setUnCheckSize(boolean unCheckSize);

    boolean isUseExport();

    /**
     * When true, the export cap is used instead of the general cap.
     */
    void setUseExport(boolean useExport);

    Map<String, Object> getSheetDefaults();

    void setSheetDefaults(Map<String, Object> sheetDefaults);

    Map<String, Object> getUserObject();

    Object getUserObject(String key);

    void putUserObject(String key, Object value);
}
