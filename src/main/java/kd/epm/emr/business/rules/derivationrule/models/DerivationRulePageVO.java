/*
 * Mutable settings object for one derivation rule. It gathers the data model and its scope, the
 * target dimension or field, the derivation type, the associated object and its filters, the
 * mapping relation, and three child lists of expressions, association conditions and target
 * values. Choices such as derivationType, associatedObject and associatedMultiValue are kept as
 * raw String codes, not enum constants. Filters come in two forms: scope dimension lists for the
 * data model and business model, and FilterCondition objects for base data and entity. The class
 * has only getters and setters and holds no logic of its own.
 */
package kd.epm.emr.business.rules.derivationrule.models;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 派生规则参数模型
 */
public class DerivationRulePageVO {

    // 数据模型
    private Long dataModel;
    // 数据模型范围
    private String dataModelScope;
    // 数据模型范围值
    private List<RuleScopeDim> dataModelScopeValue;
    // 更新类型
    private String updateType;
    // 目标维度或字段
    private String targetDimensionOrField;
    // 目标维度或字段值
    private String targetDimensionOrFieldValue;
    // 派生类型
    private String derivationType;
    // 关联对象
    private String associatedObject;
    // 业务模型
    private Long emrBizModel;
    // 基础资料
    private Long emrBaseData;
    // 多值结果处理
    private String associatedMultiValue;
    // 映射方案
    private Long mappingRelation;
    // 实体
    private String entityObject;
    // 业务模型过滤条件
    private List<RuleScopeDim> emrBizModelFilter;
    // 基础资料过滤条件
    private FilterCondition emrBaseDataFilter;
    // 实体过滤条件
    private FilterCondition entityObjectFilter;

    // 派生表达式
    private List<DerivationExpressionVO> derivationExpressions = new ArrayList<>();
    // 派生关联（对象_模型字段）
    private List<DerivationAssociatedConditionVO> derivationAssociatedConditions = new ArrayList<>();
    // 派生映射（目标模型字段）
    private List<DerivationTargetValueVO> derivationTargetValues = new ArrayList<>();


    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getTargetDimensionOrField() {
        return targetDimensionOrField;
    }

    public void setTargetDimensionOrField(String targetDimensionOrField) {
        this.targetDimensionOrField = targetDimensionOrField;
    }

    /**
     * A plain String with no check against DerivationTypeEnum. A value such as "1" becomes
     * ASSOCIATE through DerivationTypeEnum.getByValue, while unknown text gives null there.
     */
    public String getDerivationType() {
        return derivationType;
    }

    public void setDerivationType(String derivationType) {
        this.derivationType = derivationType;
    }

    public String getAssociatedObject() {
        return associatedObject;
    }

    public void setAssociatedObject(String associatedObject) {
        this.associatedObject = associatedObject;
    }

    public Long getEmrBizModel() {
        return emrBizModel;
    }

    public void setEmrBizModel(Long emrBizModel) {
        this.emrBizModel = emrBizModel;
    }

    public Long getEmrBaseData() {
        return emrBaseData;
    }

    public void setEmrBaseData(Long emrBaseData) {
        this.emrBaseData = emrBaseData;
    }

    /**
     * Also an unchecked String. AssociatedMultiValueEnum.getByValue maps "0" to PICK_ONE, "1" to
     * NO_EXECUTE, and anything else to null.
     */
    public String getAssociatedMultiValue() {
        return associatedMultiValue;
    }

    public void setAssociatedMultiValue(String associatedMultiValue) {
        this.associatedMultiValue = associatedMultiValue;
    }

    /**
     * Returns the internal list itself, so a caller can add expressions in place without calling
     * the setter. The list starts empty and is null only after setDerivationExpressions(null).
     */
    public List<DerivationExpressionVO> getDerivationExpressions() {
        return derivationExpressions;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes the caller makes to
     * that list show up here too.
     */
    public void setDerivationExpressions(List<DerivationExpressionVO> derivationExpressions) {
        this.derivationExpressions = derivationExpressions;
    }

    /**
     * Shares its list with callers in the same way as getDerivationExpressions: it starts empty
     * and is null only if set so.
     */
    public List<DerivationAssociatedConditionVO> getDerivationAssociatedConditions() {
        return derivationAssociatedConditions;
    }

    public void setDerivationAssociatedConditions(List<DerivationAssociatedConditionVO> derivationAssociatedConditions) {
        this.derivationAssociatedConditions = derivationAssociatedConditions;
    }

    /**
     * Starts as an empty list shared with callers, like the other two child lists.
     */
    public List<DerivationTargetValueVO> getDerivationTargetValues() {
        return derivationTargetValues;
    }

    public void setDerivationTargetValues(List<DerivationTargetValueVO> derivationTargetValues) {
        this.derivationTargetValues = derivationTargetValues;
    }

    /**
     * This filter is a list of scope dimensions, like dataModelScopeValue, whereas the base data
     * and entity filters are single FilterCondition objects; all are null until set.
     */
    public List<RuleScopeDim> getEmrBizModelFilter() {
        return emrBizModelFilter;
    }

    public void setEmrBizModelFilter(List<RuleScopeDim> emrBizModelFilter) {
        this.emrBizModelFilter = emrBizModelFilter;
    }

    public FilterCondition getEmrBaseDataFilter() {
        return emrBaseDataFilter;
    }

    public void setEmrBaseDataFilter(FilterCondition emrBaseDataFilter) {
        this.emrBaseDataFilter = emrBaseDataFilter;
    }

    public String getTargetDimensionOrFieldValue() {
        return targetDimensionOrFieldValue;
    }

    public void setTargetDimensionOrFieldValue(String targetDimensionOrFieldValue) {
        this.targetDimensionOrFieldValue = targetDimensionOrFieldValue;
    }

    /**
     * A boxed Long that is null until set, so unboxing an unset value throws NullPointerException.
     */
    public Long getDataModel() {
        return dataModel;
    }

    public void setDataModel(Long dataModel) {
        this.dataModel = dataModel;
    }

    public String getDataModelScope() {
        return dataModelScope;
    }

    public void setDataModelScope(String dataModelScope) {
        this.dataModelScope = dataModelScope;
    }

    public List<RuleScopeDim> getDataModelScopeValue() {
        return dataModelScopeValue;
    }

    public void setDataModelScopeValue(List<RuleScopeDim> dataModelScopeValue) {
        this.dataModelScopeValue = dataModelScopeValue;
    }

    public Long getMappingRelation() {
        return mappingRelation;
    }

    public void setMappingRelation(Long mappingRelation) {
        this.mappingRelation = mappingRelation;
    }

    public String getEntityObject() {
        return entityObject;
    }

    public void setEntityObject(String entityObject) {
        this.entityObject = entityObject;
    }

    public FilterCondition getEntityObjectFilter() {
        return entityObjectFilter;
    }

    public void setEntityObjectFilter(FilterCondition entityObjectFilter) {
        this.entityObjectFilter = entityObjectFilter;
    }
}
