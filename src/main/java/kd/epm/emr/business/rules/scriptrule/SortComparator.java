/*
 * Contract for types that can produce a Comparator for sorting.
 */
package kd.epm.emr.business.rules.scriptrule;

import java.util.Comparator;

public interface SortComparator {
    /**
     * 创建 构造Comparator对象
     *
     * @return Comparator实例
     */
    Comparator createComparator();
}
