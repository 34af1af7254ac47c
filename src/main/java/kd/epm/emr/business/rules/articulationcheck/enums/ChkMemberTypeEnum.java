/*
 * Two member types carried as the string codes "1" and "2", read through getMemberType.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

public enum ChkMemberTypeEnum {
    DIMENSION("1"),
    PROPERTY("2");

    private final String memberType;

    ChkMemberTypeEnum(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberType() {
        return memberType;
    }
}
