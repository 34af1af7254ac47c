/*
 * Serializable request for a dimension member selection window. It carries the model id, the
 * dimension id, whether several members may be chosen, and the members already selected. Every
 * field is set through plain setters, and nothing checks that the fields agree with each other,
 * such as several members with the multi flag false.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelDimExtendOpenRequst implements Serializable {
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
     * 是否是多选
     */
    private boolean isMutil;

    /**
     * 选择的成员
     */
    private List<MemberDisplayInfo> members = new ArrayList<>(1);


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

    public boolean isMutil() {
        return isMutil;
    }

    public void setMutil(boolean mutil) {
        isMutil = mutil;
    }

    /**
     * Returns the stored list itself, not a copy, so callers that add to it change this request.
     * It starts empty rather than null.
     */
    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    /**
     * Stores the given reference as is, so passing null makes getMembers return null.
     */
    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }

}
