/*
 * Sorts table rows in place using a weight table per column. Columns are compared left to right,
 * and the first column whose weights differ decides, with lower weights first and unweighted
 * values after all weighted ones. Equal weights fall back to string order with nulls last, and
 * rows equal on every weighted column are ordered by length, shorter first.
 */
package kd.epm.emr.business.adanalytics.spreadv2.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 表格行数据排序工具类
 * 按各字段的排序权重对二维字符串列表排序
 *
 */
public class TableRowSortGeneric {

    /**
     * 排序方法，适用于表格行数据排序
     *
     * @param data 待排序的二维数据列表（直接在原列表上排序）
     * @param sortMemberMap 各字段的排序规则映射：key=字段索引，value=字段映射<字段值, 排序权重>
     */
    public static void sortData(List<List<String>> data, Map<Integer, Map<String, Integer>> sortMemberMap) {
        // A null or empty row list, or a null weight map, leaves the list untouched.
        if (data == null || sortMemberMap == null || data.isEmpty()) {
            return;
        }

        // 直接在原列表上排序，更高效
        Collections.sort(data, new Comparator<List<String>>() {
            @Override
            public int compare(List<String> list1, List<String> list2) {
                final int NOT_CONTAINS_WEIGHT = Integer.MAX_VALUE; // 不存在时使用最大权重
                // Columns 0 through size-1 of the weight map are compared, each looked up by
                // Integer key, so every row needs at least that many values.
                int fieldSize = sortMemberMap.size();
                
                // 按优先级逐个字段比较
                for (int i = 0; i < fieldSize; i++) {
                    Map<String, Integer> sortMember = sortMemberMap.get(i);
                    String key1 = list1.get(i);
                    String key2 = list2.get(i);
                    
                    // 如果字段值完全相同，直接跳过当前字段比较
                    if (key1 != null && key1.equals(key2)) {
                        continue;
                    }
                    
                    // 获取两个值的权重，不存在时使用默认最大值
                    int value1 = sortMember.getOrDefault(key1, NOT_CONTAINS_WEIGHT);
                    int value2 = sortMember.getOrDefault(key2, NOT_CONTAINS_WEIGHT);
                    
                    // 权重不同时，直接返回比较结果（核心短路逻辑）
                    if (value1 != value2) {
                        // With weights {B=1, A=2}, a row starting with B sorts before one starting
                        // with A; a value missing from the map weighs Integer.MAX_VALUE and sorts
                        // after them.
                        return Integer.compare(value1, value2);
                    }
                    // 权重相同时按字段值本身比较，空值排在非空值之后，均为空时继续比较下一个字段
                    if (key1 != null && key2 != null) {
                        return key1.compareTo(key2);
                    }
                    if (key1 != null || key2 != null) {
                        return key1 == null ? 1 : -1;
                    }
                }
                
                // 所有字段都相同时，按列表长度排序
                return Integer.compare(list1.size(), list2.size());
            }
        });
    }
}
