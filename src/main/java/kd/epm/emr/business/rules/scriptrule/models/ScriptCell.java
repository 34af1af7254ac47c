/*
 * Exposes one row of a ScriptCellSet to rule scripts, letting them read fields by name and change
 * the row with set, add and delete. Each write goes through the owning set, which holds the row
 * meta, model bean, computing context and the bookkeeping of updated and offset rows. set checks,
 * in order, that the model is enabled, that dynamic calculation allows the write (cached per
 * thread), that a global scope member is not being changed, and that the field exists. It then
 * converts the value by the field's data type. In multi-dimensional models only the measure column
 * may be written.
 */
package kd.epm.emr.business.rules.scriptrule.models;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.NumberUtil;

import org.jetbrains.annotations.Nullable;

@KSObject
public class ScriptCell implements ScriptObject {

    /**
     * row holds values in the order of the set's row meta, and rowIndex identifies the row in the
     * set's update bookkeeping. The one-argument constructor leaves row null and rowIndex 0.
     */
    private Object[] row;

    private int rowIndex;

    private final ScriptCellSet scriptCellSet;

    public ScriptCell(ScriptCellSet scriptCellSet) {
        this.scriptCellSet = scriptCellSet;
    }

    public ScriptCell(ScriptCellSet scriptCellSet, Object[] row, int rowIndex) {
        this.scriptCellSet = scriptCellSet;
        this.row = row;
        this.rowIndex = rowIndex;
    }

    /**
     * With one argument the value is written to the measure column. With two, the second argument
     * is the column name, converted by String.valueOf. Any other count does nothing.
     */
    public void set(Object... value) {
        if (value.length == 1) {
            set(value[0], DimConstant.MEASURE_KEY);
        }
        else if (value.length == 2) {
            set(value[0], String.valueOf(value[1]));
        }
    }

    private void set(Object value, String column) {
        if (isMulti() && !DimConstant.MEASURE_KEY.equals(column)) {
            throw new RuleException(ResManager.loadKDString("多维模型数据集set方法只允许指定一个参数。","ScriptCell_4","epm-emr-business",new Object[0]));
        }
        // checkModelEnable throws rather than returning false, so only a false from validFromCache
        // turns the write into a silent no-op.
        if (!checkModelEnable() || !validFromCache(column)) {
            return;
        }
        try {
            RuleUtil.checkHasModifiedGlobalScopeInfo(column, getScriptCellSet().getComputingContext().getCommonParam());
        } catch (Exception e) {
            throw new RuleException(ResManager.loadKDString("set方法不允许修改执行参数中的“%s”成员。","ScriptCell_15","epm-emr-business",new Object[]{column}));
        }
        Field field = getScriptCellSet().getRowMeta().getField(column, false);
        if (Objects.isNull(field)) {
            throw new RuleException(ResManager.loadKDString("指定字段“%s”不存在","ScriptCell_16","epm-emr-business",new Object[]{column}));
        }
        // Default-value substitution applies only to models that are not multi-dimensional.
        if (!isMulti()) {
            value = kd.epm.emr.business.rules.utils.RuleUtil.getDefaultValue(field, value);
        }
        DataType dataType = field.getDataType();
        try {
            // For a non-metric column, the set is asked for an offsetting row. When one comes
            // back, it is queued in offsetRows before the value changes.
            if (!isMetric(column)) {
                Object[] originalRowNull = getScriptCellSet().setOriginalRowNull(column, row);
                if (originalRowNull != null) {
                    getScriptCellSet().getOffsetRows().add(originalRowNull);
                }
            }
            ComputingContext computingContext = getScriptCellSet().getComputingContext();
            // Under consolidation, writing a consolidation-entity dimension, or a from-domain
            // Process dimension, also rewrites the route column first. The route member is derived
            // from the row's current fromEntity value.
            if (computingContext.isAbleConsolidation()) {
                BizRuleExecParam.BizRuleMergeCommonParam commonParam = computingContext.getMergeCommonParam();
                String fromEntity = commonParam.getFromEntity();
                String route = commonParam.getRoute();
                IBizModelDim bizModelDim = getScriptCellSet().getBizModelBean().getBizModelDim(column);
                if (fromEntity != null && (bizModelDim.isConsolidationEntityDim() ||
                        (bizModelDim.isFromDomain() && bizModelDim.getDimType() == DimTypeEnum.Process))) {
                    String routeDimensionMember = RuleUtil.getRouteDimensionMember(computingContext,String.valueOf(row[getScriptCellSet().getRowMeta().getFieldIndex(fromEntity)]));
                    getScriptCellSet().setValue(getRow(), route, routeDimensionMember, getRowIndex());
                }
            }
            Object formatValueByDataType = kd.epm.emr.business.rules.utils.RuleUtil.formatValueByDataType(dataType, value);
            getScriptCellSet().setValue(getRow(), column, formatValueByDataType, getRowIndex());
        } catch (Exception e) {
            throw new RuleException(String.format(ResManager.loadKDString("set方法要求数据类型匹配，当前字段[%1$s]类型[%2$s]，值类型[%3$s]。","ScriptCell_9","epm-emr-business",new Object[0]), column, dataType.getName(), value.getClass().getSimpleName()));
        }
        // The row index is recorded only after a successful write. The per-column map records, for
        // each column, which rows changed.
        getScriptCellSet().getUpdateRows().add(getRowIndex());
        getScriptCellSet().getUpdateRowsFieldToRowIndexes().computeIfAbsent(column, k -> new HashSet<>(16)).add(getRowIndex());
    }

    /**
     * In a multi-dimensional model the measure key counts as a metric without looking up a
     * dimension.
     */
    private boolean isMetric(String column) {
       return (isMulti() && DimConstant.MEASURE_KEY.equals(column)) || getScriptCellSet().getBizModelBean().getBizModelDim(column).isMetric();
    }

    private boolean validFromCache(String column) {
        // The answer is cached per thread under "bizModelId|column|row values", for example
        // "1001|amount|[5, ...]". Only rows with identical values reuse the first result, since the
        // check is given the whole row.
        return (Boolean) ThreadCache.get(getBizModelId() + "|" + column + "|" + Arrays.toString(getRow()), () -> RuleUtil.checkDynamicCalculate(getModelId(), getBizModelId(), column, getScriptCellSet().toRowMap(getRow())));
    }


    public void add(Object... value) {
        if (value.length == 1) {
            add(value[0], DimConstant.MEASURE_KEY);
        }
        else if (value.length == 2) {
            add(value[0], String.valueOf(value[1]));
        }
    }


    /**
     * A null value does nothing. If the current value is null, this behaves exactly like set, with
     * all of set's checks. Otherwise the values are summed as BigDecimal, for example 5 plus 2.5
     * gives 7.5. On this summing path only updateRows is marked.
     */
    private void add(Object value, String column) {
        if (Objects.isNull(value)) {
            return;
        }
        Object oldValue = getScriptCellSet().getValue(getRow(), column);
        if (Objects.isNull(oldValue)) {
            set(value, column);
            return;
        }
        if (isMulti() && !DimConstant.MEASURE_KEY.equals(column)) {
            throw new RuleException(ResManager.loadKDString("多维模型数据集add方法只允许指定一个参数。","ScriptCell_6","epm-emr-business",new Object[0]));
        }
        // The return value is ignored because the method throws when the model is disabled.
        checkModelEnable();
        if (!isDecimalColumn(column)) {
            throw new RuleException(String.format(ResManager.loadKDString("add方法要求字段%s是数值类型。","ScriptCell_11","epm-emr-business",new Object[0]), column));
        }
        boolean validValue = oldValue instanceof Number && value instanceof Number;
        if (!validValue) {
            throw new RuleException(String.format(ResManager.loadKDString("add方法要求值只能是数值类型。","ScriptCell_17","epm-emr-business",new Object[0])));
        }
        getScriptCellSet().setValue(getRow(), column, NumberUtil.toBigDecimal(oldValue).add(NumberUtil.toBigDecimal(value)), getRowIndex());
        getScriptCellSet().getUpdateRows().add(getRowIndex());
    }

    private boolean isDecimalColumn(String column) {
        return (isMulti() && DimConstant.MEASURE_KEY.equals(column)) || getScriptCellSet().getBizModelBean().getBizModelDim(column).getDataType().isDecimal();
    }


    /**
     * Removal and its bookkeeping are handled by the owning set.
     */
    public void delete() {
        getScriptCellSet().deleteRow(getRow(), getRowIndex());
    }

    private boolean checkModelEnable() {
        if (!isModelEnable()) {
            throw new RuleException(String.format(ResManager.loadKDString("当前模型未启用","ScriptCell_13","epm-emr-business",new Object[0])));
        }
        return true;
    }

    @Override
    public String toString() {
        return rowToString();
    }


    /**
     * 用于展示一行数据的详细信息
     */
    @Nullable
    protected String rowToString() {
        if (Objects.nonNull(getRow())) {
            return getScriptCellSet().rowString(Collections.singletonList(getRow()));
        }
        return null;
    }



    /**
     * The name is resolved against the set's row meta. For example, a field amount at meta index 3
     * returns row[3], and an unknown name throws RuleException.
     */
    public Object __getUndefinedProperty(String propertyName) {
        return getValueByProperty(propertyName);
    }

    private Object getValueByProperty(String propertyName) {
        int fieldIndex = getScriptCellSet().getRowMeta().getFieldIndex(propertyName, false);
        if (fieldIndex < 0) {
            throw new RuleException(String.format(ResManager.loadKDString("属性[%s]不存在","ScriptCell_2","epm-emr-business",new Object[0]), propertyName));
        }
        return getRow()[fieldIndex];
    }

    /**
     * The element is converted with String.valueOf, so the numeric element 2 looks up a field
     * named "2", not position 2.
     */
    public Object __getUndefinedElement(Object element) {
        return getValueByProperty(String.valueOf(element));
    }



    public Object[] getRow() {
        return row;
    }

    public RowMeta getRowMeta() {
        return scriptCellSet.getRowMeta();
    }


    public boolean isMulti() {
        return getScriptCellSet().isMulti();
    }

    public long getModelId() {
        return getScriptCellSet().getComputingContext().getModelId();
    }

    public long getBizModelId() {
        return getScriptCellSet().getBizModelBean().getId();
    }

    public boolean isModelEnable() {
        return getScriptCellSet().getBizModelBean().isEnable();
    }

    public ScriptCellSet getScriptCellSet() {
        return scriptCellSet;
    }

    public int getRowIndex() {
        return rowIndex;
    }


}
