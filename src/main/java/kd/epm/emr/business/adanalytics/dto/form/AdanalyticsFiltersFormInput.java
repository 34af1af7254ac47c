/*
 * Input passed to a filters form: the model id, the business model id, the current FiltersResult,
 * and the dimension field ids of the relation model. The result and the id list start as empty
 * objects, so a caller that sets only the model ids still passes non-null values.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.FiltersResult;

public class AdanalyticsFiltersFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long bizModelId;
    /**
     * Each instance gets its own fresh FiltersResult, so instances never share one by default.
     */
    private FiltersResult filtersResult = new FiltersResult();
    /*关联模型的维度列表*/
    private List<Long> relationFieldIds = new ArrayList<>(1);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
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
