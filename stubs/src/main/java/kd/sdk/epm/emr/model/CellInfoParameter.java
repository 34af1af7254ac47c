// Stand-in for the host platform: SDK: what a report cell stands for (ids and its field values).
package kd.sdk.epm.emr.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CellInfoParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private long modelId;
    private long templateId;
    private long bizDomainId;
    private Long bizModelId;
    private boolean effectCell;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public long getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(long bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public boolean isEffectCell() {
        return effectCell;
    }

    public void setEffectCell(boolean effectCell) {
        this.effectCell = effectCell;
    }

    private final Map<String, Object> fieldValueMap = new LinkedHashMap<>();

    public Map<String, Object> getFieldValueMap() {
        return fieldValueMap;
    }

    public void addFieldValue(String field, Object value) {
        fieldValueMap.put(field, value);
    }

    private TraceInfo traceInfo;

    public TraceInfo getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(TraceInfo traceInfo) {
        this.traceInfo = traceInfo;
    }
}
