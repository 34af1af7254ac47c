/*
 * Serializable reply from a dimension member selection window. It echoes the model and dimension
 * ids and holds the members picked plus the form id. Unlike the request, it has no multi-select
 * flag, so the caller must keep that itself.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelDimExtendOpenResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 业务模型
     */
    protected Long modelId;
    
    /**
     * 维度Id
     */
    private Long dimId;

    /**
     * 选择的成员
     */
    private List<MemberDisplayInfo> members = new ArrayList<>(1);


    /**
     * 表单Id
     */
    protected String formId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * Returns the live list; it starts empty, so an untouched result reports no selection rather
     * than null.
     */
    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    /**
     * Replaces the list reference with no copy or null check.
     */
    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

}
