/*
 * Locates the row that should absorb a rounding difference: implementations choose one row index
 * per column, and the default method applies this to the ratio column of an input.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;

/**
 * @Description 处理四舍五入尾差，调整指定行，对应的列+指定的值
 */
public interface RoundingDifferenceStrategy {
    int[] findRows(List<Object[]> data, List<Integer> colIndexes);

    /**
     * 处理四舍五入尾差，返回需调整的行索引，无数据时返回 -1
     */
    default Integer handleRoundingDifference(CustomizedInput input) {
        int ratio = input.getRowMeta().getFieldIndex("$ratio");
        Iterator<Object[]> iterator = input.createIterator();
        List<Object[]> data = new ArrayList<>();
        iterator.forEachRemaining(data::add);
        int[] rows = findRows(data, Collections.singletonList(ratio));
        // With a single column only the first pick matters; a null or empty array gives -1.
        return rows == null || rows.length == 0 ? -1 : rows[0];
    }
}
