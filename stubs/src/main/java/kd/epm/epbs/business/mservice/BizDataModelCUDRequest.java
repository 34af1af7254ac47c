// Stand-in for the host platform: a business-model data write (rows to save/insert/update/upsert, or filters to delete).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizDataModelCUDRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private transient BizModelBean bizModel;
    private List<Row> rows = new ArrayList<>();
    private List<QFilter> filters;
    private boolean increment;
    private boolean unifiedRowMeta = true;
    private String pkName;
    private Set<String> delMeasures;
    private TraceInfoParam traceInfo;
    private Map<String, Object> customParam;

    public BizDataModelCUDRequest() {
    }

    public BizDataModelCUDRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public BizDataModelCUDRequest(Long modelId, Long bizModelId, List<QFilter> filters) {
        this(modelId, bizModelId);
        this.filters = filters;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public BizModelBean getBizModel() {
        if (bizModel == null && modelId != null && bizModelId != null) {
            bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        }
        return bizModel;
    }

    /** Adds a row given as field -> value. */
    public void add(Map<String, Object> row) {
        Field[] fields = new Field[row.size()];
        Object[] values = new Object[row.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            fields[i] = new Field(e.getKey(), DataType.fromValue(e.getValue()));
            values[i++] = e.getValue();
        }
        rows.add(new PersistedArrayRow(new RowMeta(fields), values));
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public void setUnifiedRowMeta(boolean unifiedRowMeta) {
        this.unifiedRowMeta = unifiedRowMeta;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public Set<String> getDelMeasures() {
        return delMeasures;
    }

    public void setDelMeasures(Set<String> delMeasures) {
        this.delMeasures = delMeasures;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public TraceInfoParam getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(TraceInfoParam traceInfo) {
        this.traceInfo = traceInfo;
    }

    @Override
    public String toString() {
        return "{model:" + modelId + ", bizModel:" + bizModelId + ", rows:" + rows.size() + ", filters:" + filters
                + ", increment:" + increment + "}";
    }
}
