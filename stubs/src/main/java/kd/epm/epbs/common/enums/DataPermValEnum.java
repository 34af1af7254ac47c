// Stand-in for the host platform: the data permission a user has (stored as its value).
package kd.epm.epbs.common.enums;

public enum DataPermValEnum {
    NOT_PERM(0),
    READ(1),
    WRITE(2);

    private final int val;

    DataPermValEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public static DataPermValEnum indexofVal(int val) {
        for (DataPermValEnum e : values()) {
            if (e.val == val) {
                return e;
            }
        }
        return null;
    }
}
