/*
 * Picks, for each requested column, the row whose value has the largest absolute value, so a
 * rounding difference can be added to that row. Values are parsed from their toString form into
 * BigDecimal and compared by magnitude.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.math.BigDecimal;
import java.util.List;

/**
 * 取绝对值最大行调整尾差
 */
public class AbsMaxRowRoundingDifferenceStrategy implements RoundingDifferenceStrategy {

    @Override
    public int[] findRows(List<Object[]> data, List<Integer> colIndexes) {
        // No data means no row to pick, so an empty array is returned instead of one index per
        // column.
        if (data == null || data.isEmpty()) {
            return new int[0];
        }

        int[] result = new int[colIndexes.size()];

        for (int i = 0; i < colIndexes.size(); i++) {
            BigDecimal maxVal = BigDecimal.ZERO;
            int maxRowIndex = 0;

            int colIndex = colIndexes.get(i);
            for (int rowIndex = 0; rowIndex < data.size(); ++rowIndex) {
                if (data.get(rowIndex) == null || i >= data.get(rowIndex).length){
                    continue;
                }

                // 找出该列中绝对值最大的值及其索引
                BigDecimal currentVal = new BigDecimal(data.get(rowIndex)[colIndex].toString()).abs();
                // Strict comparison keeps the first of equal magnitudes, so for -5, 3, 5 the
                // result is row 0; if every value is zero, row 0 is kept too.
                if (currentVal.compareTo(maxVal) > 0) {
                    maxVal = currentVal;
                    maxRowIndex = rowIndex;
                }
            }

            result[i] = maxRowIndex;
        }

        return result;
    }
}
