// Stand-in for the host platform: a relation-model save: the rows, the fields updated per row id, trace details.
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class RdSaveComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private List<RdRow> rdRows = new ArrayList<>();
    private Map<String, Set<Long>> updateFieldMap;
    private EventTypeEnum eventTypeEnum;
    private Long sourceId;
    private String opName;
    private String opDesc;

    public RdSaveComInfo(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public BizModelBean getRelationModelBean() {
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    public List<RdRow> getRdRows() {
        return rdRows;
    }

    public void setRdRows(List<RdRow> rdRows) {
        this.rdRows = rdRows;
    }

    public Map<String, Set<Long>> getUpdateFieldMap() {
        return updateFieldMap;
    }

    public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
        this.updateFieldMap = updateFieldMap;
    }

    public EventTypeEnum getEventTypeEnum() {
        return eventTypeEnum;
    }

    public void setEventTypeEnum(EventTypeEnum eventTypeEnum) {
        this.eventTypeEnum = eventTypeEnum;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
