// Stand-in for the host platform: the dimension types (value = type code, short number = default dimension short number).
package kd.epm.epbs.common.enums.model;

public enum DimTypeEnum {
    Entity("1", "Entity"), Account("2", "Account"), Period("3", "Period"), Year("4", "FY"), Scenario("5", "Scenario"),
    Currency("6", "Currency"), Process("7", "Process"), AuditTrail("8", "AuditTrail"), Version("9", "Version"),
    InternalCompany("10", "InternalCompany"), Custom("11", "Custom"), From("12", "From"), Route("13", "Route");

    private final String value;
    private final String shortNumber;

    DimTypeEnum(String value, String shortNumber) {
        this.value = value;
        this.shortNumber = shortNumber;
    }

    public String getValue() {
        return value;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
