/*
 * Adds a list of ORM QFilter conditions to the inherited dimension list. The list starts empty and
 * mutable, and the setter replaces it by reference.
 */
package kd.epm.emr.common.spread.domain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The condition filter of an area: dimensions with chosen members and filters on relation fields. */
public class CondFilterDomain extends Domain {

    private static final long serialVersionUID = 1L;

    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
