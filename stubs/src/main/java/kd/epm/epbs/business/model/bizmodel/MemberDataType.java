// Stand-in for the host platform: the data type that the members of a cell give it (and the enum of an enum-typed member).
package kd.epm.epbs.business.model.bizmodel;

import kd.epm.epbs.common.enums.MemberDataTypeEnum;

public class MemberDataType {
    private final MemberDataTypeEnum memberDataTypeEnum;
    private final Long enumId;

    public MemberDataType(MemberDataTypeEnum memberDataTypeEnum, Long enumId) {
        this.memberDataTypeEnum = memberDataTypeEnum;
        this.enumId = enumId;
    }

    public MemberDataTypeEnum getMemberDataTypeEnum() {
        return memberDataTypeEnum;
    }

    public Long getEnumId() {
        return enumId;
    }
}
