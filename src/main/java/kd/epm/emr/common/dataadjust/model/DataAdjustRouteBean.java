package kd.epm.emr.common.dataadjust.model;

import java.io.Serializable;

/**
 * Where the data adjustment bills of one model and business model are kept: the head and entry
 * forms and the entry table. Cached globally, so it is serializable.
 */
public class DataAdjustRouteBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Cached in place of a missing route so that the lookup is not repeated. */
    public static final DataAdjustRouteBean EMPTY_ROUTE_BEAN = new DataAdjustRouteBean();

    private Long modelId;
    private Long bizModelId;
    private String entryTable;
    private String entryFormNum;
    private String headFormNum;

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

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public String getEntryFormNum() {
        return entryFormNum;
    }

    public void setEntryFormNum(String entryFormNum) {
        this.entryFormNum = entryFormNum;
    }

    public String getHeadFormNum() {
        return headFormNum;
    }

    public void setHeadFormNum(String headFormNum) {
        this.headFormNum = headFormNum;
    }

    @Override
    public String toString() {
        return "DataAdjustRouteBean{modelId=" + modelId + ", bizModelId=" + bizModelId + ", headFormNum=" + headFormNum
                + ", entryFormNum=" + entryFormNum + ", entryTable=" + entryTable + "}";
    }
}
