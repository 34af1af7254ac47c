/*
 * Adds no state or behavior to AnalysisFieldItem; it only fixes its own serialization version, so
 * instances carry the inherited fields unchanged.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisFieldItem;

/**
 * A field shown in the layout panel: the field's id, number, name, must-input and dimension flags.
 */
public class AdanalyticsFieldItemVo extends AnalysisFieldItem {

    private static final long serialVersionUID = 1L;
}
