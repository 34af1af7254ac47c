/*
 * Carries the parameters of one trace query. OlapDatatraceFormQueryService reads the select field
 * numbers, the single-value and list filter maps, the key field numbers, the metric number and the
 * report entity number from it. getMetricNum depends on the model type, which it looks up in
 * EmrModelCacheHelper through modelId and bizModelId. Both ids must be set before getMetricNum,
 * getBizModel or the model-type checks are called.
 */
package kd.epm.emr.business.datatrace;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class DatatraceFormQueryContext {
    private Long modelId;
    private Long bizModelId;
    /**
     * Raw value from setMetricNum; getMetricNum returns something else for multi-and-not-extended
     * models.
     */
    private String metricNum;
    /**
     * Each entry becomes one filter condition on a single member value when the OLAP query service
     * builds its request.
     */
    private Map<String, Object> singleFilterMemberMap;
    /**
     * Each entry becomes one filter condition over a list of member values; the query service
     * iterates this map directly, so it must be non-null.
     */
    private Map<String, List<Object>> listFilterMemberMap;
    private Map<String, FieldScope> conditionfilterMemberMap;

    private Map<String, List<FieldScope>> listConditionfilterMemberMap;

    private boolean isNeedSum;

    private Set<String> notFilterNumbers;

    /**
     * Field numbers read from each result row to form its grouping key; their order fixes the
     * order of parts in the key string.
     */
    private List<String> buildUnikeyNums;

    private Set<String> needSumNumbers;

    /**
     * Used twice by the query service: as the request's select list, and as the keys copied from
     * every returned row.
     */
    private List<String> selectFiledNums;

    private DataTraceStrategyTypeEnum typeEnum;

    //当前穿透表体的实体编码
    private String reportEntityNumber;


    /**
     * Looks the business model up in the cache on each call.
     */
    public boolean isMultiAndNotExtModel() {
        return EmrModelCacheHelper.get(this.modelId).getBizModelById(bizModelId).isMultiAndNotExtModel();
    }
    public boolean isExtMultiModel(){
        return EmrModelCacheHelper.get(this.modelId).getBizModelById(bizModelId).isExtMultiModel();
    }

    public BizModelBean getBizModel(){
        return EmrModelCacheHelper.get(this.modelId).getBizModelById(bizModelId);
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

    public Map<String, Object> getSingleFilterMemberMap() {
        return singleFilterMemberMap;
    }

    public void setSingleFilterMemberMap(Map<String, Object> singleFilterMemberMap) {
        this.singleFilterMemberMap = singleFilterMemberMap;
    }

    public Map<String, List<Object>> getListFilterMemberMap() {
        return listFilterMemberMap;
    }

    public void setListFilterMemberMap(Map<String, List<Object>> listFilterMemberMap) {
        this.listFilterMemberMap = listFilterMemberMap;
    }

    public Map<String, FieldScope> getConditionfilterMemberMap() {
        return conditionfilterMemberMap;
    }

    public void setConditionfilterMemberMap(Map<String, FieldScope> conditionfilterMemberMap) {
        this.conditionfilterMemberMap = conditionfilterMemberMap;
    }

    public boolean isNeedSum() {
        return isNeedSum;
    }

    public void setNeedSum(boolean needSum) {
        isNeedSum = needSum;
    }

    public Set<String> getNeedSumNumbers() {
        return needSumNumbers;
    }

    public void setNeedSumNumbers(Set<String> needSumNumbers) {
        this.needSumNumbers = needSumNumbers;
    }

    public List<String> getBuildUnikeyNums() {
        return buildUnikeyNums;
    }

    public void setBuildUnikeyNums(List<String> buildUnikeyNums) {
        this.buildUnikeyNums = buildUnikeyNums;
    }

    public Set<String> getNotFilterNumbers() {
        return notFilterNumbers;
    }

    public void setNotFilterNumbers(Set<String> notFilterNumbers) {
        this.notFilterNumbers = notFilterNumbers;
    }

    public List<String> getSelectFiledNums() {
        return selectFiledNums;
    }

    public void setSelectFiledNums(List<String> selectFiledNums) {
        this.selectFiledNums = selectFiledNums;
    }

    /**
     * For a multi-and-not-extended business model, returns the FIELD_MONEY field from
     * FacTabFieldDefEnum and ignores whatever setMetricNum stored. Each call repeats the model
     * cache lookup through isMultiAndNotExtModel.
     */
    public String getMetricNum() {
        if (this.isMultiAndNotExtModel()){
            return FacTabFieldDefEnum.FIELD_MONEY.getField();
        }
        return metricNum;
    }

    public void setMetricNum(String metricNum) {
        this.metricNum = metricNum;
    }

    public Map<String, List<FieldScope>> getListConditionfilterMemberMap() {
        return listConditionfilterMemberMap;
    }

    public void setListConditionfilterMemberMap(Map<String, List<FieldScope>> listConditionfilterMemberMap) {
        this.listConditionfilterMemberMap = listConditionfilterMemberMap;
    }

    public DataTraceStrategyTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public void setTypeEnum(DataTraceStrategyTypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }

    /**
     * Passed as the consolidation entity number on the OLAP request.
     */
    public String getReportEntityNumber() {
        return reportEntityNumber;
    }

    public void setReportEntityNumber(String reportEntityNumber) {
        this.reportEntityNumber = reportEntityNumber;
    }
}
