/*
 * Records a selection for one field of the form named by formId, in one of two shapes marked by
 * the type string. A single-member selection carries a list of EmrDefaultDimMember values with a
 * MuiltModelParamVo and sets type to "1". A relation-model selection carries a
 * RelationModelParam.SelectedItem with a RelationModelParamVo and sets type to "2". Readers should
 * check type before choosing which pair of fields to read, because the other pair stays at its
 * default.
 */
package kd.epm.emr.business.adanalytics.dto.fields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.MuiltModelParamVo;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;

public class AdanalyticsModelF7SelectedItem implements Serializable {
    private static final long serialVersionUID = 8660488861797028124L;
    protected String formId; // 打开的窗体标识
    protected Long fieldId; // 字段id
    /**
     * Stays "-1" after the no-argument constructor. setType accepts any string, so type can
     * disagree with the fields actually filled.
     */
    private String type = "-1";//单个成员类型的为"1",关联模型类型的为"2",未设置为"-1"
    private MuiltModelParamVo muiltModelParamVo;
    /**
     * Starts as an empty list, but the member constructor and setMembers replace it with the
     * caller's list, which could be null.
     */
    private List<EmrDefaultDimMember> members = new ArrayList<>(1);

    private RelationModelParamVo relationModelParamVo;
    private RelationModelParam.SelectedItem items;



    public AdanalyticsModelF7SelectedItem() {
    }

    public AdanalyticsModelF7SelectedItem(String formId, Long fieldId, List<EmrDefaultDimMember> members,MuiltModelParamVo muiltModelParamVo) {
        this.formId = formId;
        this.fieldId = fieldId;
        this.members = members;
        this.type="1";
        this.muiltModelParamVo=muiltModelParamVo;
    }


    /**
     * Leaves members at its empty default and muiltModelParamVo null, so only items and
     * relationModelParamVo hold the selection.
     */
    public AdanalyticsModelF7SelectedItem(String formId, Long fieldId,RelationModelParam.SelectedItem items,RelationModelParamVo relationModelParamVo ) {
        this.formId = formId;
        this.fieldId = fieldId;
        this.items = items;
        this.type="2";
        this.relationModelParamVo=relationModelParamVo;
    }


    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public List<EmrDefaultDimMember> getMembers() {
        return members;
    }

    public void setMembers(List<EmrDefaultDimMember> members) {
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MuiltModelParamVo getMuiltModelParamVo() {
        return muiltModelParamVo;
    }

    public void setMuiltModelParamVo(MuiltModelParamVo muiltModelParamVo) {
        this.muiltModelParamVo = muiltModelParamVo;
    }

    public RelationModelParamVo getRelationModelParamVo() {
        return relationModelParamVo;
    }

    public void setRelationModelParamVo(RelationModelParamVo relationModelParamVo) {
        this.relationModelParamVo = relationModelParamVo;
    }

    public RelationModelParam.SelectedItem getItems() {
        return items;
    }

    public void setItems(RelationModelParam.SelectedItem items) {
        this.items = items;
    }
}
