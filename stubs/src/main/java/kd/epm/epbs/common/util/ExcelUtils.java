// Stand-in for the host platform: spreadsheet positions: column letters, "B3" positions, "A1:C5" areas
// (x = column and y = row, both 0-based).
package kd.epm.epbs.common.util;

import java.util.Collection;
import java.util.StringJoiner;

public class ExcelUtils {
    /** Column letters of a 0-based column: 0 gives "A", 26 gives "AA". */
    public static String int2pos(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    public static int pos2X(String pos) {
        int x = 0;
        String p = pos.trim().toUpperCase();
        for (int i = 0; i < p.length() && Character.isLetter(p.charAt(i)); i++) {
            x = x * 26 + (p.charAt(i) - 'A' + 1);
        }
        return x - 1;
    }

    public static int pos2Y(String pos) {
        String p = pos.trim();
        int i = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            i++;
        }
        return Integer.parseInt(p.substring(i)) - 1;
    }

    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    /** Whether two areas ("A1:C5" or a single "B3") share a cell. */
    public static boolean isOverlap(String areaA, String areaB) {
        if (areaA == null || areaB == null || areaA.isEmpty() || areaB.isEmpty()) {
            return false;
        }
        return new RangeModel(areaA).checkIsInArea(new RangeModel(areaB));
    }

    /** Rows shown as 1-based numbers, columns as letters, joined with ",". */
    public static StringJoiner spiltToExcelIndex(Collection<Integer> indexes, boolean isRow) {
        StringJoiner sj = new StringJoiner(",");
        for (Integer i : indexes) {
            sj.add(isRow ? String.valueOf(i + 1) : int2pos(i));
        }
        return sj;
    }
}
