/*
 * Serializable wrapper around a list of ORM query filters, built from a given list and grown one
 * filter at a time through addFilter.
 */
package kd.epm.emr.business.rules.derivationrule.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * EPDM维度规则
 */
public class EPDMDimDerivationRule implements Serializable {

    private List<QFilter> qFilters;

    public EPDMDimDerivationRule(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /**
     * Creates the list with capacity 16 on first use when the constructor or setter left it null,
     * so callers may start from null.
     */
    public void addFilter(QFilter qFilter) {
        if (qFilters == null) {
            qFilters = new ArrayList<>(16);
        }
        qFilters.add(qFilter);
    }
}
