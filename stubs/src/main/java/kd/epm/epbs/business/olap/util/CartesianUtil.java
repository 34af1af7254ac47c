// Stand-in for the host platform: the cartesian product of lists of members.
package kd.epm.epbs.business.olap.util;

import java.util.ArrayList;
import java.util.List;

public class CartesianUtil {

    /** Every combination taking one value from each array, in order (the last array varies fastest). */
    public static List<List<String>> cartesianProduct(String[][] arrays) {
        List<List<String>> out = new ArrayList<>();
        out.add(new ArrayList<>());
        for (String[] values : arrays) {
            List<List<String>> next = new ArrayList<>();
            for (List<String> prefix : out) {
                for (String v : values) {
                    List<String> c = new ArrayList<>(prefix);
                    c.add(v);
                    next.add(c);
                }
            }
            out = next;
        }
        return arrays.length == 0 ? new ArrayList<>() : out;
    }
}
