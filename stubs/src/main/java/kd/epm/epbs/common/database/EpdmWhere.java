// Stand-in for the host platform: the where-condition of a data model request (filters and-ed together).
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.orm.query.QFilter;

public class EpdmWhere {
    private final List<QFilter> filters;

    public EpdmWhere(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<QFilter>() : filters;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public String printString() {
        StringJoiner sj = new StringJoiner(" AND ");
        for (QFilter f : filters) {
            sj.add(String.valueOf(f));
        }
        return sj.toString();
    }
}
