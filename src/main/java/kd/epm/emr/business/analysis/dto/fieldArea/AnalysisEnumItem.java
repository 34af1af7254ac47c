/*
 * Adds no state, so an instance can go wherever RelationModelParam.EnumItem is expected.
 */
package kd.epm.emr.business.analysis.dto.fieldArea;

import kd.epm.emr.business.adanalytics.dto.RelationModelParam;

/**
 * A selected enum value (id, number, name) of a data-query field; the same item as the ad-hoc
 * analysis' selected enum value.
 */
public class AnalysisEnumItem extends RelationModelParam.EnumItem {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves every inherited field at its parent's default.
     */
    public AnalysisEnumItem() {
    }

    /**
     * Passes all three values to the parent unchanged.
     */
    public AnalysisEnumItem(Long id, String number, String name) {
        super(id, number, name);
    }
}
