/*
 * Serializable settings for one data query: dataset, model and business-model ids, flags that drop
 * dynamic and empty data, filter strings, field-panel selections and the display style. By default
 * both exclusion flags are true and the display style is number-and-name. The field map starts as
 * a LinkedHashMap, so selections keep their insertion order. toString prints every field for
 * logging, with the field map rendered as JSON.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.util.JSONUtils;

public class EmrDataQueryParams implements Serializable {

    /**
     * Changing this value makes instances serialized with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 3L;

    /**
     * 数据集
     **/
    private Long id;
    /**
     * 多维模型
     **/
    private Long modelId;
    /**
     * 业务模型
     **/
    private Long bizModelId;
    /**
     * 是否排除父节点
     **/
    private boolean excludeDynamicData = true;
    /**
     * 是否排除下（空）值
     **/
    private boolean excludeNullData = true;
    /**
     * 日常供数快照
     **/
    private String filterGridConditionStr;
    /**
     * 旧字段不用，保留字段位置不主动干预序列化因子
     */
    private String dynamicDimStr;

    /**
     * 字段面板信息
     */
    private Map<Long, AnalysisSelectedItem> fieldMap = new LinkedHashMap<>(20);

    /**
     * 显示样式
     */
    private String displayStyle = FloatMemberDisplayEnum.NUMBERANDNAME.getNumber();

    /**
     * 用于控制查询过滤维的类型，一维数据只是所选择的维
     */
    private String pivotStr;

    /**
     * A filter in string form that this class only stores and prints.
     */
    private String outQFilterStr;


    /**
     * The dynamicDimStr accessors are deprecated. Apart from these, toString is the only code here
     * that reads the field.
     */
    @Deprecated
    public String getDynamicDimStr() {
        return dynamicDimStr;
    }


    @Deprecated
    public void setDynamicDimStr(String dynamicDimStr) {
        this.dynamicDimStr = dynamicDimStr;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public boolean isExcludeDynamicData() {
        return excludeDynamicData;
    }

    public void setExcludeDynamicData(boolean excludeDynamicData) {
        this.excludeDynamicData = excludeDynamicData;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public String getFilterGridConditionStr() {
        return filterGridConditionStr;
    }

    public void setFilterGridConditionStr(String filterGridConditionStr) {
        this.filterGridConditionStr = filterGridConditionStr;
    }

    /**
     * Holds the number code of a FloatMemberDisplayEnum constant, number-and-name by default.
     */
    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public Map<Long, AnalysisSelectedItem> getFieldMap() {
        return fieldMap;
    }

    /**
     * Replaces the map wholesale. A plain HashMap passed here loses the insertion order the
     * default map keeps.
     */
    public void setFieldMap(Map<Long, AnalysisSelectedItem> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public String getPivotStr() {
        return pivotStr;
    }

    public void setPivotStr(String pivotStr) {
        this.pivotStr = pivotStr;
    }

    public String getOutQFilterStr() {
        return outQFilterStr;
    }

    public void setOutQFilterStr(String outQFilterStr) {
        this.outQFilterStr = outQFilterStr;
    }

    @Override
    public String toString() {
        // Fields are printed as name=value in declaration order, with the text null for absent
        // values.
        final StringBuilder sb = new StringBuilder("EmrDataQueryParams{");
        sb.append("id=").append(id != null ? id : "null");
        sb.append(", modelId=").append(modelId != null ? modelId : "null");
        sb.append(", bizModelId=").append(bizModelId != null ? bizModelId : "null");
        sb.append(", excludeDynamicData=").append(excludeDynamicData);
        sb.append(", excludeNullData=").append(excludeNullData);
        sb.append(", filterGridConditionStr=").append(filterGridConditionStr != null ? filterGridConditionStr : "null");
        sb.append(", dynamicDimStr=").append(dynamicDimStr != null ? dynamicDimStr : "null");
        // The field map is the only field passed through JSONUtils.toJson; every other field is
        // appended directly.
        sb.append(", fieldMap=").append(fieldMap != null ? JSONUtils.toJson(fieldMap) : "null");
        sb.append(", displayStyle=").append(displayStyle != null ? displayStyle : "null");
        sb.append(", pivotStr=").append(pivotStr != null ? pivotStr : "null");
        sb.append(", outQFilterStr=").append(outQFilterStr != null ? outQFilterStr : "null");

        sb.append('}');
        return sb.toString();
    }
}
