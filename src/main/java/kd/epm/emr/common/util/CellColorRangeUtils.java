/*
 * Collects cells per colour as "row,col" text with addColorLockCell; mergeCell then turns one
 * colour's list into rectangles. mergeCell groups columns by row in sorted order and splits each
 * row into runs of adjacent columns. A rectangle from the row above is extended only when a run on
 * the next row has exactly the same start column and width.
 */
package kd.epm.emr.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.epm.emr.common.report.CellColorRange;

/**
 * Groups cells that get the same style into as few rectangles as possible, so the client gets one
 * command per rectangle instead of one per cell.
 */
public class CellColorRangeUtils {

    private CellColorRangeUtils() {
    }

    /**
     * Adds cell (row, col) to the cells of the given colour (or style key); cells are kept as
     * "row,col".
     */
    public static void addColorLockCell(Map<String, List<String>> colorLockMap, String color, int row, int col) {
        // Duplicate cells stay in the list; mergeCell folds them together because it puts the
        // columns into a TreeSet.
        colorLockMap.computeIfAbsent(color, k -> new ArrayList<>()).add(row + "," + col);
    }

    /**
     * Merges "row,col" cells into rectangles: first the consecutive cells of each row into runs,
     * then runs with the same columns on consecutive rows into one rectangle.
     */
    public static List<CellColorRange> mergeCell(List<String> cells) {
        TreeMap<Integer, TreeSet<Integer>> colsByRow = new TreeMap<>();
        for (String cell : cells) {
            String[] rc = cell.split(",");
            // TreeMap and TreeSet give rows and columns in ascending order, which the run and
            // rectangle steps depend on.
            colsByRow.computeIfAbsent(Integer.parseInt(rc[0].trim()), k -> new TreeSet<>()).add(Integer.parseInt(rc[1].trim()));
        }
        List<CellColorRange> result = new ArrayList<>();
        // Rectangles still open at the previous row, by "startCol,colCount".
        Map<String, CellColorRange> open = new TreeMap<>();
        int prevRow = Integer.MIN_VALUE;
        for (Map.Entry<Integer, TreeSet<Integer>> e : colsByRow.entrySet()) {
            int row = e.getKey();
            Map<String, CellColorRange> nowOpen = new TreeMap<>();
            for (int[] run : runs(e.getValue())) {
                String key = run[0] + "," + run[1];
                // Only the row directly after the previous one can extend a rectangle, so a gap in
                // rows closes every open rectangle. Example: cells 2,3 2,4 3,3 3,4 5,3 give run
                // [3,2] on rows 2 and 3, which merge into one rectangle two rows high starting at
                // row 2, and a new rectangle starts at row 5.
                CellColorRange range = row == prevRow + 1 ? open.get(key) : null;
                if (range == null) {
                    // A new rectangle starts one row high, and its width is the run length.
                    range = new CellColorRange(row, run[0], 1, run[1]);
                    result.add(range);
                } else {
                    // The range object is already in result, so growing its row count updates the
                    // returned rectangle in place.
                    range.setRc(range.getRc() + 1);
                }
                nowOpen.put(key, range);
            }
            // Runs not continued on this row drop out of open and can no longer grow.
            open = nowOpen;
            prevRow = row;
        }
        return result;
    }

    /**
     * Consecutive columns as [startCol, count].
     */
    private static List<int[]> runs(TreeSet<Integer> cols) {
        List<int[]> runs = new ArrayList<>();
        int start = -1;
        int count = 0;
        for (int col : cols) {
            // start + count is the column that would continue the run; for example, columns
            // 1,2,3,5 give [1,3] and then [5,1].
            if (count > 0 && col == start + count) {
                count++;
            } else {
                if (count > 0) {
                    runs.add(new int[]{start, count});
                }
                start = col;
                count = 1;
            }
        }
        if (count > 0) {
            runs.add(new int[]{start, count});
        }
        return runs;
    }
}
