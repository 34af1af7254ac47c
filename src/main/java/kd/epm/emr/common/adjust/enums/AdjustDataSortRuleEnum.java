/*
 * Each constant supplies its own reSort, which copies the given entries into a new list, sorts
 * that list with a chained comparator and returns it, leaving the input collection untouched. The
 * private helpers turn null strings into empty ones and compare level codes segment by segment.
 */
package kd.epm.emr.common.adjust.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Orders adjustment entries before their show sequence is renumbered.
 */
public enum AdjustDataSortRuleEnum {

    /**
     * By group number, then dseq, then the current show sequence (rows without one last).
     */
    GROUPSEQ_SORT {
        @Override
        public List<DynamicObject> reSort(Collection<DynamicObject> datas) {
            // Copying first means that unmodifiable or set-backed collections can be sorted too.
            List<DynamicObject> list = new ArrayList<>(datas);
            // A null groupnum or dseq sorts as empty text, ahead of any non-empty value. A showseq
            // of 0 is mapped to Integer.MAX_VALUE, so for equal group and dseq, rows with 1, 3 and
            // 0 come out in the order 1, 3, 0.
            list.sort(Comparator.comparing((DynamicObject d) -> nvl(d.getString("groupnum")))
                    .thenComparing(d -> nvl(d.getString("dseq")), AdjustDataSortRuleEnum::compareDseq)
                    .thenComparingInt(d -> d.getInt("showseq") == 0 ? Integer.MAX_VALUE : d.getInt("showseq")));
            return list;
        }
    };

    public abstract List<DynamicObject> reSort(Collection<DynamicObject> datas);

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    /**
     * Compares dotted/dashed level codes part by part, numerically where both parts are numbers.
     */
    private static int compareDseq(String a, String b) {
        // Splits on dots and hyphens. For example, "1.10" against "1.9" gives parts [1, 10] and
        // [1, 9], and 10 > 9 numerically, whereas plain string order would put "1.10" first.
        String[] pa = a.split("[.\\-]");
        String[] pb = b.split("[.\\-]");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c;
            if (pa[i].matches("\\d+") && pb[i].matches("\\d+")) {
                c = Long.compare(Long.parseLong(pa[i]), Long.parseLong(pb[i]));
            } else {
                // If either part is not all digits, the comparison falls back to character order,
                // so "10" sorts before "a".
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // When all shared parts are equal, the code with fewer parts comes first, so "1.2" sorts
        // before "1.2.1".
        return Integer.compare(pa.length, pb.length);
    }
}
