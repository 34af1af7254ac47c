/*
 * Picks, for each requested column, the row holding the largest signed value, parsing each value's
 * toString form as a BigDecimal.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.math.BigDecimal;
import java.util.List;

public class MaxRowRoundingDifferenceStrategy implements RoundingDifferenceStrategy {

    @Override
    public int[] findRows(List<Object[]> data, List<Integer> colIndexes) {
        if (data == null || data.isEmpty()) {
            return new int[0];
        }
        int[] result = new int[colIndexes.size()];

        for (int i = 0; i < colIndexes.size(); i++) {
            // Starts at the smallest int so negative values can still win; if no value exceeds it,
            // row 0 is returned.
            BigDecimal maxVal = new BigDecimal(Integer.MIN_VALUE);
            int maxRowIndex = 0;
            int colIndex = colIndexes.get(i);

            for (int rowIndex = 0; rowIndex < data.size(); ++rowIndex) {
                if (data.get(rowIndex) == null || i >= data.get(rowIndex).length){
                    continue;
                }
                // 找出该列中的最大值及其索引
                BigDecimal currentVal = new BigDecimal(data.get(rowIndex)[colIndex].toString());
                // Strict comparison keeps the first of equal maxima, so for 2, 7, 7 the result is
                // row 1.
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
