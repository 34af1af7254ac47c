/*
 * Extends FieldScope with the context needed to apply a scope. It adds model and business model
 * ids, a field number, list, metric and single-or-sum flags, and a metric list. It also holds
 * float settings (the flag, start position, its display text and member display text), a
 * null-allowance flag and a transient expression. getIScopeInfo wraps the DTO in a new ScopeInfo
 * carrying its float flag and start position. toString prints these fields before the inherited
 * summary and scopes.
 */
package kd.epm.emr.business.template.areasetting;

import java.util.List;

import kd.epm.epbs.common.formula.expr.Expression;

public class FieldScopeDTO extends FieldScope {
    private static final long serialVersionUID = 8377213540697585346L;

    /**
     * Primitive longs, so an unset id reads as 0, whereas IDataAreaSetting exposes its business
     * model id as a nullable Long.
     */
    private long modelId;
    private long bizModelId;
    private String fieldNum;
    private boolean isListMode;
    private boolean isMetric;
    private List<String> metrics;
    private boolean isShowSingleOrSum;

    private boolean isFloat;

    private boolean isAllowSetNull;

    /**
     * Stays -1 until set by the six-argument constructor or setFloatStartPos; getIScopeInfo passes
     * it on unchanged as float_offset.
     */
    private int floatStartPos = -1;
    private String floatStartPosDisplay = null;

    /**
     * Kept as a String, unlike the FloatMemberDisplayEnum used by IRowColDimensionEntry.
     */
    private String floatMemberDisplay = null;

    /**
     * transient keeps the expression out of Java serialization, so a deserialized copy holds null
     * here and the expression must be set again.
     */
    private transient Expression expression;

    public FieldScopeDTO() {
    }

    /**
     * Beyond the inherited fields, only the float flag and start position are set; the ids, field
     * number and other flags keep their defaults of 0, null or false.
     */
    public FieldScopeDTO(boolean isFloat, int floatStartPos,
                         boolean isSum, int sumType, String sumTitle, List<ScopeEntry> scopes) {
        super(isSum, sumType, sumTitle, scopes);
        this.isFloat = isFloat;
        this.floatStartPos = floatStartPos;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    public boolean isListMode() {
        return isListMode;
    }

    public boolean isShowSingleOrSum() {
        return isShowSingleOrSum;
    }

    public void setShowSingleOrSum(boolean showSingleOrSum) {
        isShowSingleOrSum = showSingleOrSum;
    }

    public void setListMode(boolean listMode) {
        isListMode = listMode;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public int getFloatStartPos() {
        return floatStartPos;
    }

    public void setFloatStartPos(int floatStartPos) {
        this.floatStartPos = floatStartPos;
    }

    public String getFloatStartPosDisplay() {
        return floatStartPosDisplay;
    }

    public void setFloatStartPosDisplay(String floatStartPosDisplay) {
        this.floatStartPosDisplay = floatStartPosDisplay;
    }

    public String getFloatMemberDisplay() {
        return floatMemberDisplay;
    }

    public void setFloatMemberDisplay(String floatMemberDisplay) {
        this.floatMemberDisplay = floatMemberDisplay;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean isMetric) {
        this.isMetric = isMetric;
    }

    public boolean isAllowSetNull() {
        return isAllowSetNull;
    }

    public void setAllowSetNull(boolean allowSetNull) {
        isAllowSetNull = allowSetNull;
    }

    public IScopeInfo getIScopeInfo() {
        // A fresh ScopeInfo is built on every call; the float flag and start position are copied
        // as primitive values, then this DTO is added as its field scope.
        IScopeInfo si = new ScopeInfo();
        si.setFloat(isFloat);
        si.setFloat_offset(floatStartPos);
        si.addFieldScope(this);
        return si;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<String> metrics) {
        this.metrics = metrics;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FieldScopeDTO{");
        sb.append("modelId=").append(modelId);
        sb.append(", bizModelId=").append(bizModelId);
        sb.append(", fieldNum=").append(fieldNum);
        sb.append(", isListMode=").append(isListMode);
        sb.append(", isMetric=").append(isMetric);
        sb.append(", isShowSingleOrSum=").append(isShowSingleOrSum);
        sb.append(", isFloat=").append(isFloat);
        sb.append(", isAllowSetNull=").append(isAllowSetNull);
        sb.append(", floatStartPos=").append(floatStartPos);
        sb.append(", floatStartPosDisplay=").append(floatStartPosDisplay);
        sb.append(", floatMemberDisplay=").append(floatMemberDisplay);
        sb.append(", ");
        // Appends isSum, sumType, sumTitle and scopes from FieldScope.toString inside the braces.
        sb.append(super.toString());
        sb.append('}');
        return sb.toString();
    }
}
