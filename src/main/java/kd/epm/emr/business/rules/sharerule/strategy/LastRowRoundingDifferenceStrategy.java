/*
 * Picks the last row for every requested column without reading any values; an empty data list
 * gives -1 for each column.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.util.List;

public class LastRowRoundingDifferenceStrategy implements RoundingDifferenceStrategy {

    @Override
    public int[] findRows(List<Object[]> data, List<Integer> colIndexes) {
        // 返回最后一行的索引
        int lastRowIndex = data.size() - 1;
        int[] result = new int[colIndexes.size()];

        for (int i = 0; i < colIndexes.size(); i++) {
            result[i] = lastRowIndex;
        }

        return result;
    }
}
