// Stand-in for the host platform: tabs of the permission setting form, by index.
package kd.epm.epbs.common.enums;

public enum AuthTypeTabEnum {
    SINGLE_DIM(0),
    MULTI_DIM(1);

    private final int index;

    AuthTypeTabEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static AuthTypeTabEnum getByIndex(int index) {
        for (AuthTypeTabEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
