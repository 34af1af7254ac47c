/*
 * Carries what a user picked in the field area: a list of dimension members, a list of enum values
 * and a free text value, serialized with the rest of the analysis state.
 */
package kd.epm.emr.business.analysis.dto.fieldArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.template.EmrDefaultDimMember;

/**
 * 字段区域选中项
 * 维度、指标、枚举，选中项的枚举值
 */
public class AnalysisSelectedItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both lists start empty rather than null, so callers can add to them without a check unless a
     * setter or the list constructor stores null.
     */
    private List<EmrDefaultDimMember> members= new ArrayList<>(1);//当前选中成员列表
    private List<AnalysisEnumItem> enumItems = new ArrayList<>(1);//当前选中枚举值列表
    private String valText;

    public AnalysisSelectedItem(){}

    public AnalysisSelectedItem(List<EmrDefaultDimMember> members){
        this.members=members;
    }

    /**
     * Only valText is set here; both lists keep their empty defaults.
     */
    public AnalysisSelectedItem(String valText){
        this.valText=valText;
    }

    public List<EmrDefaultDimMember> getMembers() {
        return members;
    }

    public void setMembers(List<EmrDefaultDimMember> members) {
        this.members = members;
    }

    public List<AnalysisEnumItem> getEnumItems() {
        return enumItems;
    }

    public void setEnumItems(List<AnalysisEnumItem> enumItems) {
        this.enumItems = enumItems;
    }

    public String getValText() {
        return valText;
    }

    public void setValText(String valText) {
        this.valText = valText;
    }
}
