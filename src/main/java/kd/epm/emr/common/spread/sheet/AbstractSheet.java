/*
 * Keeps a sparse grid as a list of row lists, and tracks the logical width separately in colCount
 * because rows can be shorter than it. Cells are created only on demand by getCell, which grows
 * the table through ensureSize. Every growth and insert first passes checkSize against a
 * configured cell cap. Inserts and deletes shift list entries, then renumber rewrites each moved
 * cell's row and column through Cell.moveTo, so a cell's own coordinates keep matching its slot.
 * The iterators visit cells row by row, and iteratorCells4cal returns a resume position so a
 * caller can work in batches.
 */
package kd.epm.emr.common.spread.sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;

/**
 * The grid: a list of rows, each a list of cells (null where no cell was created). Rows and columns
 * move with inserts and deletes, and the cells' positions follow.
 */
public abstract class AbstractSheet implements ISheet {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    /**
     * A missing trailing entry and a null entry both mean no cell; a row list may be shorter than
     * colCount.
     */
    private final List<List<Cell>> table = new ArrayList<>();
    /**
     * The logical width, which can exceed every row's length. It grows in ensureSize and
     * insertColumn and shrinks only in delColumn and clear.
     */
    private int colCount;
    private int valueAreaRowStart;
    private int valueAreaColStart;
    private int dimRowStart;
    private int dimColStart;
    private boolean isdatachanged;
    private boolean styleCell;
    /**
     * When set, checkSize returns at once, so no cap applies to growth or inserts.
     */
    private boolean unCheckSize;
    /**
     * Chooses the export cap instead of the general cap in checkSize.
     */
    private boolean useExport;
    private Map<String, Object> sheetDefaults;
    /**
     * Stays null until getUserObject or putUserObject first needs it.
     */
    private Map<String, Object> userObject;

    protected AbstractSheet() {
    }

    /**
     * Each row starts as an empty list, and a negative cols is treated as 0. The cell cap is not
     * checked here.
     */
    protected AbstractSheet(String sheetName, int rows, int cols) {
        this.sheetName = sheetName;
        for (int i = 0; i < rows; i++) {
            table.add(new ArrayList<>(Math.max(cols, 0)));
        }
        colCount = Math.max(cols, 0);
    }

    /**
     * The styleCell flag is read when each cell is created, so changing it later does not convert
     * cells that already exist.
     */
    protected Cell newCell(int row, int col) {
        return styleCell ? new StyleCell(row, col) : new Cell(row, col);
    }

    /** Grows the grid so that (row, col) exists; checks the cell cap unless unchecked. */
    private void ensureSize(int row, int col) {
        // Example: with 3 rows and colCount 4, a request for (5, 1) gives rows 6 and cols 4. The
        // check runs on 6*4, then 3 empty rows are added. Column padding inside a row is left to
        // the caller.
        int rows = Math.max(table.size(), row + 1);
        int cols = Math.max(colCount, col + 1);
        // The check runs only when the grid grows, so a request inside the current bounds never
        // throws.
        if (rows > table.size() || cols > colCount) {
            checkSize(rows, cols);
        }
        while (table.size() < rows) {
            table.add(new ArrayList<>(cols));
        }
        colCount = cols;
    }

    /**
     * The product is taken as a long so a large rows*cols cannot overflow int. A limit of 0 or
     * less means no cap. The limit is read from ReportParmProvider on every call.
     */
    private void checkSize(int rows, int cols) {
        if (unCheckSize) {
            return;
        }
        long limit = useExport ? ReportParmProvider.getEMR002VO().getWholeTableMaxExportCellSize().longValue()
                : ReportParmProvider.getEMR001VO().getMaxCellSize();
        if (limit > 0 && (long) rows * cols > limit) {
            throw new CellLimitExceededException("Cell count " + ((long) rows * cols) + " exceeds the limit " + limit);
        }
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    @Override
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * This form creates the cell when it is missing, so a plain read can grow the sheet and throw
     * CellLimitExceededException.
     */
    @Override
    public Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    @Override
    public Cell getCell(int row, int col, boolean create) {
        if (row < 0 || col < 0) {
            return null;
        }
        Cell cell = getCellNotAdd(row, col);
        if (cell != null || !create) {
            return cell;
        }
        ensureSize(row, col);
        List<Cell> r = table.get(row);
        // The padding is needed because List.set only accepts an index below the current size.
        while (r.size() <= col) {
            r.add(null);
        }
        cell = newCell(row, col);
        r.set(col, cell);
        return cell;
    }

    @Override
    public Cell getCellNotAdd(int row, int col) {
        if (row < 0 || col < 0 || row >= table.size()) {
            return null;
        }
        List<Cell> r = table.get(row);
        return col < r.size() ? r.get(col) : null;
    }

    @Override
    public List<List<Cell>> getTable() {
        return table;
    }

    @Override
    public List<Cell> getRow(int row) {
        // Outside the range a fresh, detached empty list is returned, so adding to it does not
        // change the sheet.
        return row >= 0 && row < table.size() ? table.get(row) : new ArrayList<>(0);
    }

    @Override
    public int getMaxRowCount() {
        return table.size();
    }

    @Override
    public int getMaxColumnCount() {
        return colCount;
    }

    /** The sheet's row count (kept when the sheet is written and read back). */
    @Override
    public int getRealMaxRows() {
        return table.size();
    }

    /** The sheet's column count (kept when the sheet is written and read back). */
    @Override
    public int getRealMaxCols() {
        return colCount;
    }

    @Override
    public void insertRow(int row) {
        if (row < 0) {
            return;
        }
        // Making rows up to row-1 exist keeps the add index within bounds. Example: with 2 rows,
        // insertRow(5) first grows to 5 rows, then inserts at index 5 for 6 rows in all.
        ensureSize(row - 1, colCount - 1);
        checkSize(table.size() + 1, colCount);
        table.add(row, new ArrayList<>(colCount));
        // Cells from the inserted row down move one row lower, so their stored row must be
        // rewritten.
        renumber(row, 0);
    }

    @Override
    public void insertRowToBottom(int row) {
        // Inserts the new row below the given one.
        insertRow(row + 1);
    }

    @Override
    public void insertRangeRows(int colStart, int colEnd, int row, int count) {
        if (row < 0 || count <= 0) {
            return;
        }
        if (colStart <= 0 && colEnd >= colCount - 1) {
            for (int i = 0; i < count; i++) {
                insertRow(row);
            }
            return;
        }
        int lastRow = table.size() - 1;
        // Nothing below the last row exists to shift, so the call does nothing.
        if (row > lastRow) {
            return;
        }
        ensureSize(lastRow + count, colCount - 1);
        int from = Math.max(colStart, 0);
        // The column span is clamped to the current width.
        int to = Math.min(colEnd, colCount - 1);
        // Walking bottom-up moves each cell before its target slot can be overwritten, and
        // clearing each source slot leaves the inserted band empty.
        for (int r = lastRow; r >= row; r--) {
            for (int c = from; c <= to; c++) {
                Cell cell = getCellNotAdd(r, c);
                put(r, c, null);
                if (cell != null) {
                    cell.moveTo(r + count, c);
                    put(r + count, c, cell);
                }
            }
        }
    }

    /**
     * Clearing a slot past the row's end does nothing, so clearing never pads a row. Storing a
     * cell pads the row with nulls first.
     */
    private void put(int row, int col, Cell cell) {
        List<Cell> r = table.get(row);
        if (cell == null && col >= r.size()) {
            return;
        }
        while (r.size() <= col) {
            r.add(null);
        }
        r.set(col, cell);
    }

    @Override
    public void insertColumn(int col) {
        if (col < 0) {
            return;
        }
        // The cap is checked before anything changes, so a failure leaves the sheet untouched.
        checkSize(table.size(), Math.max(colCount, col) + 1);
        for (List<Cell> r : table) {
            // Only rows that reach col get a null inserted; shorter rows have nothing at or right
            // of col to shift.
            if (r.size() > col) {
                r.add(col, null);
            }
        }
        // Example: with colCount 3, insertColumn(1) gives 4 and insertColumn(5) gives 6.
        colCount = Math.max(colCount, col) + 1;
        renumber(0, col);
    }

    @Override
    public void insertColumnToRight(int col) {
        insertColumn(col + 1);
    }

    @Override
    public void delRow(int row) {
        if (row < 0 || row >= table.size()) {
            return;
        }
        // colCount is unchanged, even when the removed row was the widest.
        table.remove(row);
        renumber(row, 0);
    }

    @Override
    public void delColumn(int col) {
        if (col < 0 || col >= colCount) {
            return;
        }
        // Rows shorter than col hold nothing there and are left alone.
        for (List<Cell> r : table) {
            if (r.size() > col) {
                r.remove(col);
            }
        }
        colCount--;
        renumber(0, col);
    }

    /**
     * Rewrites coordinates from fromRow down and, in each of those rows, from fromCol right. Each
     * insert or delete costs one pass over those cells, so the whole-row branch of insertRangeRows
     * repeats the pass count times.
     */
    private void renumber(int fromRow, int fromCol) {
        for (int r = fromRow; r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = fromCol; c < cells.size(); c++) {
                Cell cell = cells.get(c);
                if (cell != null) {
                    cell.moveTo(r, c);
                }
            }
        }
    }

    @Override
    public void clear() {
        // Only the cells and the width are dropped; the name, flags, layout starts, defaults and
        // user object remain.
        table.clear();
        colCount = 0;
    }

    @Override
    public void iteratorCells(Consumer<Cell> consumer) {
        for (List<Cell> r : table) {
            // Each row is copied before its cells are visited, so the consumer may change that
            // row's list, for example by creating a cell further right.
            for (Cell c : new ArrayList<>(r)) {
                if (c != null) {
                    consumer.accept(c);
                }
            }
        }
    }

    @Override
    public void iteratorCellsByPredicateBreak(Predicate<Cell> predicate) {
        for (List<Cell> r : table) {
            for (Cell c : r) {
                if (c != null && predicate.test(c)) {
                    return;
                }
            }
        }
    }

    /** A null range means the whole sheet. */
    @Override
    public void iteratorRangeCells(RangeModel range, Consumer<Cell> consumer) {
        iteratorRangeCells(range, false, false, consumer);
    }

    @Override
    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> consumer) {
        iteratorRangeCells(range, create, false, consumer);
    }

    /** Row by row; create makes missing cells, acceptNull hands null for missing cells to the consumer. */
    @Override
    public void iteratorRangeCells(RangeModel range, boolean create, boolean acceptNull, Consumer<Cell> consumer) {
        if (range == null) {
            // Without either flag, only existing cells are visited, through iteratorCells. With a
            // flag, the whole rectangle from 0 to the last row and 0 to colCount-1 is walked.
            if (create || acceptNull) {
                iterate(0, table.size() - 1, 0, colCount - 1, create, acceptNull, consumer);
            } else {
                iteratorCells(consumer);
            }
            return;
        }
        // The range's Y bounds give the rows and its X bounds the columns; both ends are included.
        iterate(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), create, acceptNull, consumer);
    }

    @Override
    public void iteratorRangeCells(int rowStart, int rowEnd, int colStart, int colEnd, Consumer<Cell> consumer) {
        iterate(rowStart, rowEnd, colStart, colEnd, false, false, consumer);
    }

    private void iterate(int rowStart, int rowEnd, int colStart, int colEnd, boolean create, boolean acceptNull,
            Consumer<Cell> consumer) {
        // Negative starts are clamped to 0. With neither flag, the walk stops at the first row
        // past the table. With create, such rows are created and may throw on the cap. With
        // acceptNull alone, null is passed for every position up to rowEnd.
        for (int r = Math.max(rowStart, 0); r <= rowEnd; r++) {
            if (!create && !acceptNull && r >= table.size()) {
                return;
            }
            for (int c = Math.max(colStart, 0); c <= colEnd; c++) {
                Cell cell = getCell(r, c, create);
                if (cell != null || acceptNull) {
                    consumer.accept(cell);
                }
            }
        }
    }

    @Override
    public void iteratorRangeByPredicateBreak(int rowStart, int rowEnd, int colStart, int colEnd, Predicate<Cell> predicate) {
        // Never creates a cell; the walk stops at the end of the table or on the first true
        // result.
        for (int r = Math.max(rowStart, 0); r <= rowEnd && r < table.size(); r++) {
            for (int c = Math.max(colStart, 0); c <= colEnd; c++) {
                Cell cell = getCellNotAdd(r, c);
                if (cell != null && predicate.test(cell)) {
                    return;
                }
            }
        }
    }

    /**
     * Visits cells from (row, col) on, row by row, until count reaches batch. Returns where the next
     * pass starts, or (-1, -1) at the end of the sheet.
     */
    @Override
    public Pair<Integer, Integer> iteratorCells4cal(Consumer<Cell> consumer, AtomicInteger count, int batch, int row, int col) {
        // The count is not advanced or reset here; the consumer must advance it. The start column
        // applies only to the first row. Example: with batch 2, cells at (0,0..2) and a consumer
        // that increments count, the call returns (0, 2).
        for (int r = Math.max(row, 0); r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = r == row ? Math.max(col, 0) : 0; c < cells.size(); c++) {
                Cell cell = cells.get(c);
                if (cell != null) {
                    consumer.accept(cell);
                }
                // The check runs after every position, null or not, so a count already at batch
                // still lets one position be passed.
                if (count.get() >= batch) {
                    // When the batch ends on a row's last entry, the next pass starts at column 0
                    // of the following row.
                    return c + 1 < cells.size() ? Pair.onePair(r, c + 1) : Pair.onePair(r + 1, 0);
                }
            }
        }
        // This result also comes back when the start row already lies past the table.
        return Pair.onePair(-1, -1);
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    @Override
    public void setValueAreaRowStart(int valueAreaRowStart) {
        this.valueAreaRowStart = valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    @Override
    public void setValueAreaColStart(int valueAreaColStart) {
        this.valueAreaColStart = valueAreaColStart;
    }

    @Override
    public int getDimRowStart() {
        return dimRowStart;
    }

    @Override
    public void setDimRowStart(int dimRowStart) {
        this.dimRowStart = dimRowStart;
    }

    @Override
    public int getDimColStart() {
        return dimColStart;
    }

    @Override
    public void setDimColStart(int dimColStart) {
        this.dimColStart = dimColStart;
    }

    @Override
    public boolean isIsdatachanged() {
        return isdatachanged;
    }

    @Override
    public void setIsdatachanged(boolean isdatachanged) {
        this.isdatachanged = isdatachanged;
    }

    @Override
    public boolean isStyleCell() {
        return styleCell;
    }

    @Override
    public void setStyleCell(boolean styleCell) {
        this.styleCell = styleCell;
    }

    @Override
    public boolean isUnCheckSize() {
        return unCheckSize;
    }

    @Override
    public void setUnCheckSize(boolean unCheckSize) {
        this.unCheckSize = unCheckSize;
    }

    @Override
    public boolean isUseExport() {
        return useExport;
    }

    @Override
    public void setUseExport(boolean useExport) {
        this.useExport = useExport;
    }

    @Override
    public Map<String, Object> getSheetDefaults() {
        return sheetDefaults;
    }

    @Override
    public void setSheetDefaults(Map<String, Object> sheetDefaults) {
        this.sheetDefaults = sheetDefaults;
    }

    @Override
    public Map<String, Object> getUserObject() {
        // Creates the map on first access; the keyed getter below never creates it and returns
        // null while it is absent.
        if (userObject == null) {
            userObject = new HashMap<>(8);
        }
        return userObject;
    }

    @Override
    public Object getUserObject(String key) {
        return userObject == null ? null : userObject.get(key);
    }

    @Override
    public void putUserObject(String key, Object value) {
        getUserObject().put(key, value);
    }
}
