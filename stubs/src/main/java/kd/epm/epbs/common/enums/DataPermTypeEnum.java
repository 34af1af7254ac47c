// Stand-in for the host platform: which data permission a check asks for (with its value).
package kd.epm.epbs.common.enums;

public enum DataPermTypeEnum {
    NO(0),
    READ_NO(1),
    READ_WRITE(2),
    WRITE(3),
    MANAGE(4);

    private final int val;

    DataPermTypeEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
