/*
 * Keeps one HeadObject per row or column in list order, plus the list of dimension numbers shown.
 * insertHead and remove shift later entries without touching their stored index. get and
 * iteratorObjects therefore rewrite each object's index whenever it is handed out.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The row or column header of an analysis sheet: one HeadObject per row (or column), plus the dimensions shown. */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimNums = new ArrayList<>();
    private final List<HeadObject> objects = new ArrayList<>();

    public Header() {
    }

    /** The head object at idx; with create, the list grows up to idx. */
    public HeadObject get(int idx, boolean create) {
        if (idx < 0) {
            return null;
        }
        // Example: with size 2, get(4, true) appends 3 empty heads for a size of 5 and returns the
        // head at index 4. Without create, an index out of range gives null.
        if (idx >= objects.size()) {
            if (!create) {
                return null;
            }
            while (objects.size() <= idx) {
                objects.add(new HeadObject());
            }
        }
        HeadObject ho = objects.get(idx);
        // A null slot, which can only be placed through getObjects, is filled only when create is
        // set.
        if (ho == null && create) {
            ho = new HeadObject();
            objects.set(idx, ho);
        }
        if (ho != null) {
            ho.setIndex(idx);
        }
        return ho;
    }

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        // A non-null list is kept by reference, not copied.
        this.dimNums = dimNums == null ? new ArrayList<>() : dimNums;
    }

    public List<HeadObject> getObjects() {
        return objects;
    }

    public void iteratorObjects(Consumer<HeadObject> consumer) {
        iteratorObjects(0, objects.size() - 1, consumer);
    }

    /** From start to end, both included. */
    public void iteratorObjects(int start, int end, Consumer<HeadObject> consumer) {
        // Negative starts are clamped to 0, the end is capped at the list size, and null slots are
        // skipped.
        for (int i = Math.max(start, 0); i <= end && i < objects.size(); i++) {
            HeadObject ho = objects.get(i);
            if (ho != null) {
                ho.setIndex(i);
                consumer.accept(ho);
            }
        }
    }

    public void insertHead(int idx) {
        // At or past the end, this only pads the list up to idx. A negative idx inserts at the
        // front.
        if (idx >= objects.size()) {
            get(idx, true);
        } else {
            objects.add(Math.max(idx, 0), new HeadObject());
        }
    }

    public void remove(int idx) {
        if (idx >= 0 && idx < objects.size()) {
            objects.remove(idx);
        }
    }

    public void clear() {
        objects.clear();
    }
}
