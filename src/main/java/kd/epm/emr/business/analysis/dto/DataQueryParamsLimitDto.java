/*
 * Serializable pair of a multidimensional model id and the organization-range ids that limit a
 * query on that model. DataQueryParamsInput carries a list of these in general mode.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataQueryParamsLimitDto implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 多维模型
     **/
    private Long modelId;
    /**
     * 组织范围
     **/
    private List<Long> bizModelLimitIds = new ArrayList<>(1);

    public DataQueryParamsLimitDto() {

    }

    /**
     * Stores the given list as is, so a null list replaces the empty default.
     */
    public DataQueryParamsLimitDto(Long modelId, List<Long> bizModelLimitIds) {
        this.modelId = modelId;
        this.bizModelLimitIds = bizModelLimitIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getBizModelLimitIds() {
        return bizModelLimitIds;
    }

    public void setBizModelLimitIds(List<Long> bizModelLimitIds) {
        this.bizModelLimitIds = bizModelLimitIds;
    }
}
