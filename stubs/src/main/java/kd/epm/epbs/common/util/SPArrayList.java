// Stand-in for the host platform: a list that grows on set and add at an index (gaps hold null), and gives null past its
// end, where removing drops nothing.
package kd.epm.epbs.common.util;

import java.util.ArrayList;

public class SPArrayList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    public SPArrayList() {
    }

    public SPArrayList(int initialCapacity) {
        super(Math.max(0, initialCapacity));
    }

    @Override
    public E set(int index, E element) {
        while (size() <= index) {
            super.add(null);
        }
        return super.set(index, element);
    }

    @Override
    public E get(int index) {
        return index < size() ? super.get(index) : null;
    }

    @Override
    public void add(int index, E element) {
        while (size() < index) {
            super.add(null);
        }
        super.add(index, element);
    }

    @Override
    public E remove(int index) {
        return index < size() ? super.remove(index) : null;
    }
}
