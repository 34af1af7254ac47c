// Stand-in for the host platform: a dimension of a model (row of emr_dimension).
package kd.epm.epbs.common.model.bean;

public class DimensionBean extends BaseDimensionBean {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private DimTypeBean dimType;
    private String shortNumber;
    private String memberTreemodel;
    private String noneMemberNumber;
    private boolean sysDimension;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }

    public void setDimType(DimTypeBean dimType) {
        this.dimType = dimType;
    }

    public String getShortNumber() {
        return shortNumber == null ? number : shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /** The member entity; the dimension type's one unless the dimension names its own. */
    public String getMemberTreemodel() {
        if (memberTreemodel != null && !memberTreemodel.isEmpty()) {
            return memberTreemodel;
        }
        return dimType == null ? null : dimType.getMemberTreemodel();
    }

    public void setMemberTreemodel(String memberTreemodel) {
        this.memberTreemodel = memberTreemodel;
    }

    public String getNoneMemberNumber() {
        return noneMemberNumber == null || noneMemberNumber.isEmpty() ? getShortNumber() + "None" : noneMemberNumber;
    }

    public void setNoneMemberNumber(String noneMemberNumber) {
        this.noneMemberNumber = noneMemberNumber;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.sysDimension = sysDimension;
    }
}
