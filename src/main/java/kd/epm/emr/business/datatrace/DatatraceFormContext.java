/*
 * Holds the state of one data-trace form: the model and business-model ids, the sheet and
 * measures, the clicked cell, filter maps, and the view and client proxy handles. Callers fill it
 * through setters, and other code reads it back. The model-type checks and getBizModel look up a
 * BizModelBean in EmrModelCacheHelper by modelId and then bizModelId on every call. Both ids must
 * therefore be set before any of those methods is used.
 */
package kd.epm.emr.business.datatrace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class DatatraceFormContext {
    /**
     * Cache key for EmrModelCacheHelper.get; paired with bizModelId it selects the BizModelBean
     * that the model-type methods below inspect.
     */
    private Long modelId;
    private Long bizModelId;
    private ISheet sheet;
    /**
     * Measures chosen for tracing, as DataTraceLinkParams.Measure entries.
     */
    private List<DataTraceLinkParams.Measure> measureList;
    /**
     * Cell values as one map per cell, keyed by field number.
     */
    private List<Map<String,Object>> cellValues;
    private DataTraceFilterConditionResult dataTraceFilterConditionResult;
    private String entityNum;
    private String linkSource;
    /**
     * Field numbers kept as plain string sets, so adding a number twice has no effect.
     */
    private Set<String> needSumNumbers;
    private Set<String> notFilterNumbers;
    /**
     * Declared as LinkedHashMap rather than Map, so readers iterate filter members in the order
     * they were put in.
     */
    private LinkedHashMap<String, Object> filterMemberMap;
    /**
     * Ordered like filterMemberMap, but each field number maps to a FieldScope instead of a single
     * member value.
     */
    private LinkedHashMap<String, FieldScope> sumFilterMemberMap;
    /**
     * Spread invoker shared through the context, so code holding the context can reach the same
     * spreadsheet invoker.
     */
    private SpreadEasyInvoker easyInvoker;

    private String showType;

    private String periodDimFieldNum;

    /**
     * Boxed Integer, so it stays null until setClickRowNum is called; code that unboxes it before
     * then throws a NullPointerException.
     */
    private Integer clickRowNum;

    /**
     * Boxed like clickRowNum, and null until set.
     */
    private Integer clickColNum;

    private IClientViewProxy clientViewProxy;

    /**
     * Boxed Boolean reached through getPivot and setPivot; an unset value is null, and testing it
     * directly as a condition throws a NullPointerException.
     */
    private Boolean isPivotTable;

    private IFormView view;

    private String processNumber;

    private String fromEntityNumber;

    /**
     * Fetches the business model from the cache on every call instead of storing it, so it
     * reflects the current modelId and bizModelId.
     */
    public boolean isExtMultiModel(){
        return EmrModelCacheHelper.get(this.modelId).getBizModelById(bizModelId).isExtMultiModel();
    }

    /**
     * Same cache lookup as isExtMultiModel, asking the BizModelBean a different type question.
     */
    public boolean isMultiAndNotExtModel() {
        return EmrModelCacheHelper.get(this.modelId).getBizModelById(bizModelId).isMultiAndNotExtModel();
    }

    /**
     * Same lookup, returning the bean's combined relation-or-extended-multi flag.
     */
    public boolean isRelationModelOrExtMultiModel(){
        return EmrModelCacheHelper.get(this.modelId).getBizModelById(bizModelId).isRelationModelOrExtMultiModel();
    }

    /**
     * Returns the bean that the three flag methods above query, fetched by the same two-step cache
     * lookup.
     */
    public BizModelBean getBizModel(){
        return EmrModelCacheHelper.get(this.modelId).getBizModelById(bizModelId);
    }

    /**
     * Returns a fixed key, independent of every field in this context.
     */
    public String getSpreadKey(){
        return "trace";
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

    public ISheet getSheet() {
        return sheet;
    }

    public void setSheet(ISheet sheet) {
        this.sheet = sheet;
    }

    public List<Map<String , Object>> getCellValues() {
        return cellValues;
    }

    public void setCellValues(List<Map<String, Object>> cellValues) {
        this.cellValues = cellValues;
    }

    public List<DataTraceLinkParams.Measure> getMeasureList() {
        return measureList;
    }

    public void setMeasureList(List<DataTraceLinkParams.Measure> measureList) {
        this.measureList = measureList;
    }

    public DataTraceFilterConditionResult getDataTraceFilterConditionResult() {
        return dataTraceFilterConditionResult;
    }

    public void setDataTraceFilterConditionResult(DataTraceFilterConditionResult dataTraceFilterConditionResult) {
        this.dataTraceFilterConditionResult = dataTraceFilterConditionResult;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getLinkSource() {
        return linkSource;
    }

    public void setLinkSource(String linkSource) {
        this.linkSource = linkSource;
    }

    public Set<String> getNeedSumNumbers() {
        return needSumNumbers;
    }

    public void setNeedSumNumbers(Set<String> needSumNumbers) {
        this.needSumNumbers = needSumNumbers;
    }

    public Set<String> getNotFilterNumbers() {
        return notFilterNumbers;
    }

    public void setNotFilterNumbers(Set<String> notFilterNumbers) {
        this.notFilterNumbers = notFilterNumbers;
    }

    public LinkedHashMap<String, Object> getFilterMemberMap() {
        return filterMemberMap;
    }

    public void setFilterMemberMap(LinkedHashMap<String, Object> filterMemberMap) {
        this.filterMemberMap = filterMemberMap;
    }

    public LinkedHashMap<String, FieldScope> getSumFilterMemberMap() {
        return sumFilterMemberMap;
    }

    public void setSumFilterMemberMap(LinkedHashMap<String, FieldScope> sumFilterMemberMap) {
        this.sumFilterMemberMap = sumFilterMemberMap;
    }

    public SpreadEasyInvoker getEasyInvoker() {
        return easyInvoker;
    }

    public void setEasyInvoker(SpreadEasyInvoker easyInvoker) {
        this.easyInvoker = easyInvoker;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getPeriodDimFieldNum() {
        return periodDimFieldNum;
    }

    public void setPeriodDimFieldNum(String periodDimFieldNum) {
        this.periodDimFieldNum = periodDimFieldNum;
    }

    public Integer getClickRowNum() {
        return clickRowNum;
    }

    public void setClickRowNum(Integer clickRowNum) {
        this.clickRowNum = clickRowNum;
    }

    public Integer getClickColNum() {
        return clickColNum;
    }

    public void setClickColNum(Integer clickColNum) {
        this.clickColNum = clickColNum;
    }

    public IClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    public void setClientViewProxy(IClientViewProxy clientViewProxy) {
        this.clientViewProxy = clientViewProxy;
    }

    /**
     * Accessor names differ from the field: getPivot and setPivot read and write isPivotTable.
     */
    public Boolean getPivot() {
        return isPivotTable;
    }

    public void setPivot(Boolean pivot) {
        isPivotTable = pivot;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getFromEntityNumber() {
        return fromEntityNumber;
    }

    public void setFromEntityNumber(String fromEntityNumber) {
        this.fromEntityNumber = fromEntityNumber;
    }
}
