// Stand-in for the host platform: SDK request: add or update members of a dimension view.
package kd.sdk.epm.emr.service.member.bean;

import java.io.Serializable;
import java.util.List;

public class MemberAddNewParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String modelNumber;
    private String dimensionNumber;
    private String viewNumber;
    private boolean verifyPerm;
    private List<Member> memberList;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public boolean isVerifyPerm() {
        return verifyPerm;
    }

    public void setVerifyPerm(boolean verifyPerm) {
        this.verifyPerm = verifyPerm;
    }

    public List<Member> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<Member> memberList) {
        this.memberList = memberList;
    }

}
