// Stand-in for the host platform: the columns (letters) or rows (1-based numbers) of a selection such as
// "A1:C3" or "A1:B2,D4".
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SpreadAreaUtil {
    public static List<String> getCol(String selectArea) {
        Set<String> cols = new LinkedHashSet<>();
        for (RangeModel r : ranges(selectArea)) {
            for (Integer c : r.getAllRowOrCols(false)) {
                cols.add(ExcelUtils.int2pos(c));
            }
        }
        return new ArrayList<>(cols);
    }

    public static List<String> getRow(String selectArea) {
        Set<String> rows = new LinkedHashSet<>();
        for (RangeModel r : ranges(selectArea)) {
            for (Integer y : r.getAllRowOrCols(true)) {
                rows.add(String.valueOf(y + 1));
            }
        }
        return new ArrayList<>(rows);
    }

    private static List<RangeModel> ranges(String selectArea) {
        List<RangeModel> list = new ArrayList<>();
        if (selectArea != null) {
            for (String part : selectArea.split("[,;]")) {
                if (!part.trim().isEmpty()) {
                    list.add(new RangeModel(part));
                }
            }
        }
        return list;
    }
}
