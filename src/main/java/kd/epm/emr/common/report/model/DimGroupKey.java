/*
 * Maps each dimension of a group key to its position in the key's order. The order is copied once
 * at construction and looked up through a map.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The dimensions of a member group key, in order; gives each dimension's position. */
public class DimGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> dims;
    private final Map<String, Integer> indexes = new HashMap<>(16);

    public DimGroupKey(List<String> dims) {
        // Takes a copy, so later changes to the caller's list do not move any position. A null
        // list gives an empty key.
        this.dims = dims == null ? new ArrayList<>(0) : new ArrayList<>(dims);
        for (int i = 0; i < this.dims.size(); i++) {
            // With duplicates the first position wins. For ["Entity", "Account", "Entity"], Entity
            // maps to 0.
            indexes.putIfAbsent(this.dims.get(i), i);
        }
    }

    /** Position of the dimension, -1 when it is not part of the key. */
    public int getIndex(String dim) {
        Integer i = indexes.get(dim);
        // Any dimension not in the key, including null, returns -1.
        return i == null ? -1 : i;
    }

}
