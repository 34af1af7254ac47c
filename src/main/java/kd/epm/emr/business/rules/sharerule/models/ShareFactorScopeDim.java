/*
 * Extends the rule scope dimension with three factor-specific settings: accept object, value
 * method and mapping id. Each is bound by Jackson to a JSON property of the same name. The
 * no-argument constructor lets Jackson create instances. The four-argument one copies id, number,
 * name, members, excepts and field number from an existing scope dimension, then sets the three
 * extra values.
 */
package kd.epm.emr.business.rules.sharerule.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 分摊因子范围维度
 */
public class ShareFactorScopeDim extends RuleScopeDim {

    @JsonProperty("acceptObject")
    private String acceptObject;// 取值对象

    @JsonProperty("valueMethod")
    private String valueMethod; // 取值方式

    /**
     * mappingId is a boxed Long, so an absent JSON value stays null rather than becoming zero.
     */
    @JsonProperty("mappingId")
    private Long mappingId;

    public ShareFactorScopeDim() {
    }

    public ShareFactorScopeDim(RuleScopeDim scopeDim, String acceptObject, String valueMethod, Long mappingId) {
        // A null scopeDim is allowed: the inherited fields keep their defaults and only the three
        // extra values are set.
        if (scopeDim != null) {
            this.setId(scopeDim.getId());
            this.setNumber(scopeDim.getNumber());
            this.setName(scopeDim.getName());
            this.setMembers(scopeDim.getMembers());
            this.setExcepts(scopeDim.getExcepts());
            this.setFieldNumber(scopeDim.getFieldNumber());
        }
        this.acceptObject = acceptObject;
        this.valueMethod = valueMethod;
        this.mappingId = mappingId;
    }


    public String getAcceptObject() {
        return acceptObject;
    }

    public void setAcceptObject(String acceptObject) {
        this.acceptObject = acceptObject;
    }

    public String getValueMethod() {
        return valueMethod;
    }

    public void setValueMethod(String valueMethod) {
        this.valueMethod = valueMethod;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public void setMappingId(Long mappingId) {
        this.mappingId = mappingId;
    }
}
