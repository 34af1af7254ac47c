// Stand-in for the host platform: the applications on the base services.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    EMR("emr", "emr", "1"),
    CM("bcm", "bcm", "2");

    private final String appNum;
    private final String appId;
    private final String id;

    AppTypeEnum(String appNum, String appId, String id) {
        this.appNum = appNum;
        this.appId = appId;
        this.id = id;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getId() {
        return id;
    }
}
