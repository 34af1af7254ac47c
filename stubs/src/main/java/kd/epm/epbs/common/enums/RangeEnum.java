// Stand-in for the host platform: member ranges ("scope" values): which members around a member are meant.
package kd.epm.epbs.common.enums;

import java.util.function.Consumer;

import kd.epm.epbs.common.model.bean.MemberBean;

public enum RangeEnum {
    ONLY(10, "Only", "仅成员"),
    DIRECT_LEVEL(20, "Children", "直接下级"),
    ME_DIRECT_LEVEL(30, "IChildren", "成员及直接下级"),
    ALL_LEVEL(40, "Descendants", "所有下级"),
    ALL(50, "IDescendants", "成员及所有下级"),
    ALL_LEAF(60, "Leaves", "所有明细下级");

    private final int index;
    private final String number;
    private final String name;

    RangeEnum(int index, String number, String name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getIndStr() {
        return String.valueOf(index);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Visits the members the range covers around a member. */
    public MemberIter getIter() {
        return (member, consumer) -> {
            if (this == ONLY || this == ME_DIRECT_LEVEL || this == ALL) {
                consumer.accept(member);
            }
            if (this == DIRECT_LEVEL || this == ME_DIRECT_LEVEL) {
                member.getChildren().forEach(consumer);
            } else if (this == ALL_LEVEL || this == ALL) {
                member.getAllChildren().forEach(consumer);
            } else if (this == ALL_LEAF) {
                member.getAllChildrenOnlyLeaf().forEach(consumer);
            }
        };
    }

    /** Walks the members of a range. */
    public interface MemberIter {
        void get(MemberBean member, Consumer<MemberBean> consumer);
    }

    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum e : values()) {
            if (e.number.equalsIgnoreCase(number) || e.name().equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** The range of a scope value given as text ("10"); null when it is none. */
    public static RangeEnum getRangeByVal(String index) {
        if (index == null || index.trim().isEmpty()) {
            return null;
        }
        try {
            return getRangeByVal(Integer.parseInt(index.trim()));
        } catch (NumberFormatException e) {
            return getRangeByNumber(index.trim());
        }
    }
}
