// Stand-in for the host platform: the dimensions every model gets, by number and name.
package kd.epm.epbs.common.enums;

public enum DefaultDimensionEnum {
    Entity("Entity", "组织"),
    Year("Year", "财年"),
    Period("Period", "期间"),
    Scenario("Scenario", "情景"),
    Currency("Currency", "币种"),
    Route("Route", "路线");

    private final String number;
    private final String name;

    DefaultDimensionEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
