/*
 * Carries a FiltersResult and the relation model's dimension field ids, the same pair that
 * AdanalyticsFiltersFormInput holds, but without its model ids. The no-argument constructor starts
 * both as empty objects.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.FiltersResult;

public class AdanalyticsFiltersFormResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private FiltersResult filtersResult=new FiltersResult();
    /*关联模型的维度列表*/
    private List<Long> relationFieldIds = new ArrayList<>(1);

    public AdanalyticsFiltersFormResult() {
    }

    /**
     * Stores both arguments as given. A null here replaces the empty defaults, so the getters can
     * then return null.
     */
    public AdanalyticsFiltersFormResult(FiltersResult filtersResult, List<Long> relationFieldIds) {
        this.filtersResult = filtersResult;
        this.relationFieldIds = relationFieldIds;
    }

    public List<Long> getRelationFieldIds() {
        return relationFieldIds;
    }

    public void setRelationFieldIds(List<Long> relationFieldIds) {
        this.relationFieldIds = relationFieldIds;
    }

    public FiltersResult getFiltersResult() {
        return filtersResult;
    }

    public void setFiltersResult(FiltersResult filtersResult) {
        this.filtersResult = filtersResult;
    }
}
