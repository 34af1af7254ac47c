/*
 * An ArrayList whose indexOf uses a hash map from element to position, filled by add.
 */
package kd.epm.emr.business.bizstatus.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QuickSearchList<E> extends ArrayList<E> {
    public Map<Object, Integer> indexMap = new HashMap<>();

    public QuickSearchList() {
    }

    public QuickSearchList(Collection<? extends E> c) {
        for (E e : c) {
            add(e);
        }
    }

    @Override
    public final boolean add(E e) {
        // Records the position before adding, so it equals the new element's index; an equal
        // element added again overwrites its entry.
        indexMap.put(e, this.size());
        return super.add(e);
    }

    @Override
    public int indexOf(Object e) {
        if (indexMap.containsKey(e)) {
            return indexMap.get(e);
        }
        return -1;
    }

    public Map<Object, Integer> getIndexMap() {
        return indexMap;
    }
}
