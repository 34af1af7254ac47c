/*
 * A measure value holding a raw Object value, a formatted text, a measure type and a generation
 * type enum. Under fastjson serialization the enum field is excluded, and getGenTypeValue emits
 * the enum's type string under the property name genType instead.
 */
package kd.epm.emr.business.cardtrace.dto;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class MeasureValueDTO extends BaseInfoDTO {

    private static final long serialVersionUID = 1L;

    private String measureType;
    private Object value;
    private String formattedValue;

    /**
     * 生成类型枚举（内部使用，序列化时转为type值）
     */
    @JSONField(serialize = false)
    private EventTypeEnum genType;

    public MeasureValueDTO() {
        super();
    }

    public String getMeasureType() {
        return measureType;
    }

    public void setMeasureType(String measureType) {
        this.measureType = measureType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }

    /**
     * This accessor returns the enum for Java callers; the JSON output carries only the string
     * produced by getGenTypeValue.
     */
    public EventTypeEnum getGenType() {
        return genType;
    }

    public void setGenType(EventTypeEnum genType) {
        this.genType = genType;
    }

    /**
     * 序列化时输出字典type值
     */
    @JSONField(name = "genType")
    public String getGenTypeValue() {
        // A null genType gives a null output; otherwise the value is the enum's getType() string.
        return genType != null ? genType.getType() : null;
    }
}
