/*
 * Sort modes, each identified by a short code and producing its own comparator, with a static map
 * for looking up a mode from its code.
 */
package kd.epm.emr.business.rules.scriptrule.enums;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.rules.scriptrule.SortComparator;

/**
 * 取数排序模式
 */
public enum GetDataSetSortModeEnum implements SortComparator {

    ASC("A") {
        @Override
        public Comparator createComparator() {
            return Comparator.nullsLast(Comparator.naturalOrder());
        }
    },
    /**
     * Descending order puts nulls first, while DESC_NULLS_LAST keeps them at the end; ASC and
     * ASC_NULLS_FIRST differ the same way.
     */
    DESC("D") {
        @Override
        public Comparator createComparator() {
            return Comparator.nullsFirst(Comparator.reverseOrder());
        }
    },
    ASC_NULLS_FIRST("AN") {
        @Override
        public Comparator createComparator() {
            return Comparator.nullsFirst(Comparator.naturalOrder());
        }
    },
    DESC_NULLS_LAST("DN") {
        @Override
        public Comparator createComparator() {
            return Comparator.nullsLast(Comparator.reverseOrder());
        }
    };
    private final String value;
    private final static Map<String, GetDataSetSortModeEnum> VALUE_MAP = new HashMap<>();

    GetDataSetSortModeEnum(String value) {
        this.value = value;
    }

    static {
        // Runs after the constants and VALUE_MAP are initialized, because static initializers
        // execute in textual order.
        for (GetDataSetSortModeEnum sortModeEnum : values()) {
            VALUE_MAP.put(sortModeEnum.getValue(), sortModeEnum);
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a code that matches no mode; for example "DN" gives DESC_NULLS_LAST.
     */
    public static GetDataSetSortModeEnum getByValue(String value) {
        return VALUE_MAP.get(value);
    }
}
