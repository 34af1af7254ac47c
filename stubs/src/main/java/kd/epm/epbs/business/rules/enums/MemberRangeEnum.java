// Stand-in for the host platform: member range keywords of rule scripts (MEMBERLIST), one per member range.
package kd.epm.epbs.business.rules.enums;

import kd.epm.epbs.common.enums.RangeEnum;

public enum MemberRangeEnum {
    ONLY, ALL, ALL_LEAF, ALL_LEVEL, DIRECT_LEVEL, ME;

    public static MemberRangeEnum getMemberRangeEnumFromRangeEnum(RangeEnum range) {
        if (range == null) {
            return null;
        }
        for (MemberRangeEnum e : values()) {
            if (e.name().equals(range.name())) {
                return e;
            }
        }
        return null;
    }
}
