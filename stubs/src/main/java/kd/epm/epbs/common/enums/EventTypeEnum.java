// Stand-in for the host platform: how cell data came about (the trace log's event type; its code is the number).
package kd.epm.epbs.common.enums;

public enum EventTypeEnum {
    C1(1, "规则计算"),
    I2(2, "接口写入"),
    M3(3, "手工导入"),
    R4(4, "报表填报"),
    A5(5, "分录重算"),
    S6(6, "数据同步"),
    D7(7, "其他"),
    T8(8, "调整审核"),
    F9(9, "分摊"),
    P10(10, "推导"),
    L12(12, "计算"),
    X14(14, "折算");

    private final String type;
    private final String eventName;

    EventTypeEnum(int type, String eventName) {
        this.type = String.valueOf(type);
        this.eventName = eventName;
    }

    public String getType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public static EventTypeEnum getEventTypeEnumByCode(int type) {
        for (EventTypeEnum e : values()) {
            if (e.type.equals(String.valueOf(type))) {
                return e;
            }
        }
        return null;
    }
}
