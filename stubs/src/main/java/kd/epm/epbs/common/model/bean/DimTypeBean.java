// Stand-in for the host platform: a dimension type (row of epbs_dimensiontype): its enum and member entities.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class DimTypeBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private DimTypeEnum dimTypeEnum;
    private String memberTreemodel;
    private String baseMemberModel;
    private String appNumber;

    public DimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    public void setDimTypeEnum(DimTypeEnum dimTypeEnum) {
        this.dimTypeEnum = dimTypeEnum;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public void setMemberTreemodel(String memberTreemodel) {
        this.memberTreemodel = memberTreemodel;
    }

    public String getBaseMemberModel() {
        return baseMemberModel;
    }

    public void setBaseMemberModel(String baseMemberModel) {
        this.baseMemberModel = baseMemberModel;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }
}
