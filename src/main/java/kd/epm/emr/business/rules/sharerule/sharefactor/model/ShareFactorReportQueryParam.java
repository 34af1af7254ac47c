/*
 * Serializable parameter bean for a share factor report query, carrying the model id, business
 * model id, dimension field list and metric number. It can be filled through the four-argument
 * constructor or through the no-argument constructor and the setters.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.model;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.dataadjust.FieldInfo;

public class ShareFactorReportQueryParam implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms compatible as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 6013444180228058861L;
    private Long modelId;

    private Long bizModelId;

    private List<FieldInfo> fieldInfoList;

    private String metricNumber;

    /**
     * Leaves every field null so it can be filled by setters or by a framework that needs a
     * no-argument constructor.
     */
    public ShareFactorReportQueryParam() {
    }

    /**
     * Stores the list reference as given without copying it, so later changes to the caller's list
     * show up here.
     */
    public ShareFactorReportQueryParam(Long modelId, Long bizModelId, List<FieldInfo> fieldInfoList, String metricNumber) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.fieldInfoList = fieldInfoList;
        this.metricNumber = metricNumber;
    }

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

    public List<FieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }
}
