/*
 * Serializable record of one member quote in a template. It holds the model, business model,
 * dimension and member the quote points at, the quote type and use type as string codes, and its
 * range, view, order, data range, field, property and filter condition. The full constructor fills
 * every field except id, which stays null until setId. All accessors are plain except
 * getDimensionId, which returns 0 instead of a missing dimension id.
 */
package kd.epm.emr.business.template.quote;

import java.io.Serializable;

import kd.epm.epbs.common.util.IDUtils;

public class TemplateMemberQuote implements Serializable {

    private Long id;

    private Long modelId;

    private Long bizModelId;

    private Long dimensionId;

    private Long memberId;

    /**
     * Kept as a plain string; nothing here checks it against QuoteTypeEnum codes.
     */
    private String type;

    private Long templateId;

    /**
     * Kept as a plain string; QuoteUseTypeEnum.getByValule throws for any value outside "1" to
     * "9".
     */
    private String useType;

    private String range;

    private Long viewId;

    /**
     * Primitive, so the no-arg constructor leaves it at 0, while every Long field starts as null.
     */
    private int seq;

    private String dataRange;

    private Long fieldId;

    private Long propId;

    private String filterCondition;

    public TemplateMemberQuote() {
        super();
    }

    /**
     * The parameter order differs from the field order (templateId comes before bizModelId), and
     * several Long parameters sit side by side, so swapped arguments still compile.
     */
    public TemplateMemberQuote(Long modelId, Long templateId, Long bizModelId, Long dimensionId,
                               Long memberId, String type, String useType, String range,
                               Long viewId, int seq, String dataRange, Long fieldId, Long propId, String filterCondition) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimensionId = dimensionId;
        this.memberId = memberId;
        this.type = type;
        this.templateId = templateId;
        this.useType = useType;
        this.range = range;
        this.viewId = viewId;
        this.seq = seq;
        this.dataRange = dataRange;
        this.fieldId = fieldId;
        this.propId = propId;
        this.filterCondition = filterCondition;
    }

    public Long getId() {
        return this.id;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public Long getModelId() {
        return this.modelId;
    }


    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }


    public Long getDimensionId() {
        // When IDUtils.isNotNull rejects the stored id, 0L is returned instead; setDimensionId
        // itself stores whatever it is given.
        return IDUtils.isNotNull(this.dimensionId) ? this.dimensionId : 0L;
    }


    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }


    public Long getMemberId() {
        return this.memberId;
    }


    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }


    public String getType() {
        return this.type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public Long getTemplateId() {
        return this.templateId;
    }


    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }


    public String getUseType() {
        return this.useType;
    }


    public void setUseType(String useType) {
        this.useType = useType;
    }


    public String getRange() {
        return this.range;
    }


    public void setRange(String range) {
        this.range = range;
    }


    public Long getViewId() {
        return this.viewId;
    }


    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }


    public int getSeq() {
        return this.seq;
    }


    public void setSeq(int seq) {
        this.seq = seq;
    }


    public Long getBizModelId() {
        return this.bizModelId;
    }


    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }


    public String getDataRange() {
        return dataRange;
    }


    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public Long getFieldId() {
        return this.fieldId;
    }


    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getPropId() {
        return this.propId;
    }


    public void setPropId(Long propId) {
        this.propId = propId;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }
}
