// Stand-in for the host platform: SDK: the outcome for one member.
package kd.sdk.epm.emr.service.member.bean;

import java.io.Serializable;

public class MemberResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Member member;
    private boolean success;
    private String message;

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MemberResult() {
    }

    public MemberResult(Member member, boolean success, String message) {
        this.member = member;
        this.success = success;
        this.message = message;
    }

}
