// Stand-in for the host platform: kinds of authorization settings ("authtype" values).
package kd.epm.epbs.common.enums;

public enum AuthTypeEnum {
    DIM(1),
    MULTI_DIM(2);

    private final int type;

    AuthTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
