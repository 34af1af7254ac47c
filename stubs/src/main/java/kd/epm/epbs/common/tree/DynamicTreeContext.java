// Stand-in for the host platform: a tree context over the rows of one form, with an extra filter on the bills.
package kd.epm.epbs.common.tree;

import kd.bos.orm.query.QFilter;

public class DynamicTreeContext extends TreeContext {
    private static final long serialVersionUID = 1L;
    private final String formId;
    private QFilter qBillFilters;

    public DynamicTreeContext(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public QFilter getQBillFilters() {
        return qBillFilters;
    }

    public void setQBillFilters(QFilter qBillFilters) {
        this.qBillFilters = qBillFilters;
    }

    /** The form whose rows make the tree (the id given to the constructor). */
    public String getBaseEntityId() {
        return formId;
    }
}
