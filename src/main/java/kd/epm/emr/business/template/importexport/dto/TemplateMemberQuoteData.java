/*
 * One dimension-member reference of a template. It names each referenced object by code rather
 * than id: business model, dimension, view, member, field and property. Usage attributes are kept
 * as strings, alongside an order number. Jackson fills it through the setters and skips unknown
 * keys.
 */
package kd.epm.emr.business.template.importexport.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 模板成员引用数据
 * <p>
 * 带业务模型来源标识的维度成员引用。
 * </p>
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateMemberQuoteData {

    /** 业务模型编码 */
    private String bizModelNumber;

    /** 维度编码 */
    private String dimNumber;

    /** 视图编码 */
    private String viewNumber;

    /** 成员编码 */
    private String memberNumber;

    /** 字段编码 */
    private String fieldNumber;

    /** 属性编码 */
    private String propNumber;

    /** 成员类型 */
    private String type;

    /** 使用类型 */
    private String useType;

    /** 引用范围 */
    private String range;

    /** 数据范围 */
    private String dataRange;

    /** 过滤条件 */
    private String filterCondition;

    /** 顺序号 */
    private int dseq;

    /**
     * bizModelNumber scopes fieldNumber, matching TemplateImportPackage.bizModelFieldCodeToId,
     * which is keyed by model code first.
     */
    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    /**
     * dimNumber scopes the view, member and property codes, since TemplateImportPackage keys
     * viewCodeToId, memberCodeToId and dimPropCodeToId by dimension code first.
     */
    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public void setPropNumber(String propNumber) {
        this.propNumber = propNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getDataRange() {
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    /**
     * The condition is held as a raw string; nothing here parses it.
     */
    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * When the JSON omits dseq it reads as 0.
     */
    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
