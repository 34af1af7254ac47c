/*
 * Wraps the entity dimension that adjustments are made for as a BaseDimensionBean of its own. It
 * copies the main dimension's id, number, name text and dseq at construction and can carry a
 * paired from-entity dimension that is set later.
 */
package kd.epm.emr.common.adjust.model.entity;

import kd.epm.epbs.common.model.bean.BaseDimensionBean;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * An entity dimension that adjustments are made for (the subject), together with the
 * from-entity dimension that pairs with it in the business model, if any.
 */
public class SubjectDimensionBean extends BaseDimensionBean {

    private static final long serialVersionUID = 1L;

    private final DimensionBean mainDimensionBean;
    /**
     * Stays null unless setFromDimensionBean is called, so callers must allow for null.
     */
    private DimensionBean fromDimensionBean;

    public SubjectDimensionBean(DimensionBean mainDimensionBean) {
        this.mainDimensionBean = mainDimensionBean;
        // These values are copied once here, so setting them on the main bean afterwards does not
        // change this bean.
        setId(mainDimensionBean.getId());
        setNumber(mainDimensionBean.getNumber());
        setName(mainDimensionBean.getNameString());
        setDseq(mainDimensionBean.getDseq());
    }

    public DimensionBean getMainDimensionBean() {
        return mainDimensionBean;
    }

    public DimensionBean getFromDimensionBean() {
        return fromDimensionBean;
    }

    public void setFromDimensionBean(DimensionBean fromDimensionBean) {
        this.fromDimensionBean = fromDimensionBean;
    }
}
