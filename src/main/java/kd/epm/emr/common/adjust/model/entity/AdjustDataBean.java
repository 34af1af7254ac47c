/*
 * Holds one adjustment as a head value plus a growable list of entries of the same type, so code
 * building an adjustment can add entries one at a time after creating it.
 */
package kd.epm.emr.common.adjust.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One adjustment: its head and its entries (rows or data entities).
 */
public class AdjustDataBean<T> {

    private final T head;
    private final List<T> entries;

    public AdjustDataBean(T head, List<T> entries) {
        this.head = head;
        // A null list is replaced by an empty one, so addEntry and getEntries never meet null. A
        // list passed in is kept as is, so entries added later also appear in the caller's list.
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    public T getHead() {
        return head;
    }

    public List<T> getEntries() {
        return entries;
    }

    public void addEntry(T entry) {
        entries.add(entry);
    }
}
