// Stand-in for the host platform: states of an ETL task run.
package kd.epm.epdm.common.enums;

public enum ETLStatusEnum {
    RUN_C("C"), RUN_R("R"), RUN_S("S"), RUN_S1("S1");

    private final String number;

    ETLStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
