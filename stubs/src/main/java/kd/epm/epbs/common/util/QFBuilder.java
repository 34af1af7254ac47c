// Stand-in for the host platform: collects filters that are and-ed together.
package kd.epm.epbs.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;

public class QFBuilder implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /** Or-s the condition with the last one added. */
    public QFBuilder or(String property, String cp, Object value) {
        if (filters.isEmpty()) {
            return add(property, cp, value);
        }
        int last = filters.size() - 1;
        filters.set(last, filters.get(last).or(new QFilter(property, cp, value)));
        return this;
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** Visits the filter and every filter nested in it. */
    public static void iterator(QFilter filter, Consumer<QFilter> visitor) {
        if (filter == null) {
            return;
        }
        visitor.accept(filter);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            visitor.accept(nest.getFilter());
        }
    }

    @Override
    public String toString() {
        return filters.toString();
    }

    /** The filters and-ed into one filter (null when there are none). */
    public QFilter toFilter() {
        QFilter all = null;
        for (QFilter f : filters) {
            all = all == null ? f.copy() : all.and(f);
        }
        return all;
    }
}
