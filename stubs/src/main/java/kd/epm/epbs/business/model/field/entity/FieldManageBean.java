// Stand-in for the host platform: a managed field of a model (row of the field management entity).
package kd.epm.epbs.business.model.field.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;

public class FieldManageBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private long modelId;
    private String number;
    private ILocaleString name;
    private ILocaleString description;
    private ModelFieldDataTypeEnum dataType;
    private int fieldSize;
    private boolean enable;
    private boolean mustInput;
    private boolean metric;
    private boolean dynamicCalc;
    private boolean metricDynamicCalc;
    private String createType;
    private Long refId;
    private List<Long> viewIds;
    private List<RelationFieldBaseDatasBean> baseDatas;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public ModelFieldDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(ModelFieldDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public int getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isDynamicCalc() {
        return dynamicCalc;
    }

    public void setDynamicCalc(boolean dynamicCalc) {
        this.dynamicCalc = dynamicCalc;
    }

    public boolean isMetricDynamicCalc() {
        return metricDynamicCalc;
    }

    public void setMetricDynamicCalc(boolean metricDynamicCalc) {
        this.metricDynamicCalc = metricDynamicCalc;
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public Long getRefId() {
        return refId;
    }

    public void setRefId(Long refId) {
        this.refId = refId;
    }

    public List<Long> getViewIds() {
        return viewIds;
    }

    public void setViewIds(List<Long> viewIds) {
        this.viewIds = viewIds;
    }

    public List<RelationFieldBaseDatasBean> getBaseDatas() {
        return baseDatas;
    }

    public void setBaseDatas(List<RelationFieldBaseDatasBean> baseDatas) {
        this.baseDatas = baseDatas;
    }

}
