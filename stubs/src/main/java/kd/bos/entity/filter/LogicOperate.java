// Stand-in for the host platform: how a filter row joins the rows before it.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND(0, "and"), OR(1, "or");

    private final int value;
    private final String name;

    LogicOperate(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
