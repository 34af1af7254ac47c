/*
 * Plain mutable bean for one dynamic share factor entry. It holds a dimension id, a number and a
 * raw value, plus the id, name, number and view number of the chosen member. Every field is a
 * wrapper type that starts as null. Unlike the data range model, it does not implement
 * Serializable.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.model;

public class ShareFactorDynEntryDataVO {

    private Long beanId;

    private Long dimId;
    private String number;
    /**
     * Declared as Object, so it may hold a value of any type and callers must check or cast it.
     */
    private Object val;

    /**
     * Member fields stay null until a member is chosen; they are separate from the raw value in
     * val.
     */
    private Long memberId;
    private String memberName;
    private String memberNum;
    private String viewNumber;

    public Long getBeanId() {
        return beanId;
    }

    public void setBeanId(Long beanId) {
        this.beanId = beanId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
