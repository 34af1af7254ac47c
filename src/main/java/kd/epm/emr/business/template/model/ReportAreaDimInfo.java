/*
 * Holds one dimension or field used by a report area, together with its entity, filter and
 * common-page flags, the business model it references and the areas it is linked to. getNumber
 * prefers the field code over the dimension code. getSign builds a lowercase key from the
 * identifying parts, joined with the separator, and caches it on first use. dimMember and
 * fieldScope never enter the key, and changes made after the first getSign call are not reflected
 * in it.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 区域维度信息
 */
public class ReportAreaDimInfo implements Serializable {

    private static final long serialVersionUID = 2018264007123931266L;
    //维度编码
    private String dimNum;
    //属性编码
    private String fieldNum;
    //属性名称
    private String fieldName;
    //实体编码
    private String entity;
    //签名
    private String sign;
    /**
     * Public so that other code can split or build signs with the same separator.
     */
    public static final String SEPARATOR_SIGN = "!";
    //成员
    private ReportRecordDimMember dimMember;
    //属性范围
    private FieldScope fieldScope;
    //是否过滤维度
    private boolean isFilterDim;
    //是否公共页
    private boolean isCommonPage;
    //引用业务模型
    private String bizModelNum;
    //维度关联区域
    private Set<String> relatedAreas = new LinkedHashSet<>(16);

    /**
     * Leaves every code null and both flags false; relatedAreas keeps its empty initial set.
     */
    public ReportAreaDimInfo() {
    }

    public ReportAreaDimInfo(String dimNum, String fieldNum, String fieldName, String entity, boolean isFilterDim, boolean isCommonPage) {
        this.dimNum = dimNum;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.entity = entity;
        this.isFilterDim = isFilterDim;
        this.isCommonPage = isCommonPage;
    }

    /**
     * Stores the caller's set itself, so the caller's later changes to it show through
     * getRelatedAreas.
     */
    public ReportAreaDimInfo(String dimNum, String fieldNum, String fieldName, String entity, boolean isFilterDim, boolean isCommonPage, String bizModelNum, Set<String> relatedAreas) {
        this.dimNum = dimNum;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.entity = entity;
        this.isFilterDim = isFilterDim;
        this.isCommonPage = isCommonPage;
        this.bizModelNum = bizModelNum;
        this.relatedAreas = relatedAreas;
    }

    /**
     * A field entry is identified by its field code, and only a pure dimension entry falls back to
     * dimNum.
     */
    public String getNumber() {
        return fieldNum != null ? fieldNum : dimNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getEntity() {
        return entity;
    }

    public String getBizModelNum() {
        return bizModelNum;
    }

    /**
     * A null or empty cached sign triggers a rebuild, so the key is built once and then reused.
     */
    public String getSign() {
        if (StringUtils.isEmpty(sign)) {
            sign = buildSign();
        }
        return sign;
    }

    public ReportRecordDimMember getDimMember() {
        return dimMember;
    }

    public void setDimMember(ReportRecordDimMember dimMember) {
        this.dimMember = dimMember;
    }

    public FieldScope getFieldScope() {
        return fieldScope;
    }

    public void setFieldScope(FieldScope fieldScope) {
        this.fieldScope = fieldScope;
    }

    public boolean isFilterDim() {
        return isFilterDim;
    }

    public boolean isCommonPage() {
        return isCommonPage;
    }

    public boolean isCommonOrFilterDim(){
        return isCommonPage || isFilterDim;
    }

    public boolean isNewCreateField(Long modelId) {
        return TemplateProcessHelper.isNewCreateField(modelId,null,bizModelNum,fieldNum);
    }

    public Set<String> getRelatedAreas() {
        return relatedAreas;
    }

    public void setRelatedAreas(Set<String> relatedAreas) {
        this.relatedAreas = relatedAreas;
    }

    /**
     * Always joins entity, dimNum and the two flags, then adds fieldNum, bizModelNum and the
     * related-area set only when they are non-empty; a null entity or dimNum is appended as the
     * text null. Example: entity E1, dim Account, common false, filter true, field F give
     * e1!account!false!true!f. The English locale keeps the lowercasing the same whatever the
     * default locale is.
     */
    private String buildSign() {
        StringJoiner sj = new StringJoiner(SEPARATOR_SIGN)
                .add(entity).add(dimNum)
                .add(isCommonPage + "").add(isFilterDim + "");
        if (StringUtils.isNotEmpty(fieldNum)) {
            sj.add(fieldNum);
        }
        if (StringUtils.isNotEmpty(bizModelNum)) {
            sj.add(bizModelNum);
        }
        if (CollectionUtils.isNotEmpty(relatedAreas)) {
            sj.add(relatedAreas.toString());
        }
        return sj.toString().toLowerCase(Locale.ENGLISH);
    }

}
