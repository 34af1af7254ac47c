/*
 * Lists the two places a data trace can start from, report compilation and data query, each with a
 * number equal to its constant name and a multilingual display name looked up by resource key.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DataTraceSourceEnum {

    REPORT("REPORT",new MultiLangEnumBridge("报表编制","DataTraceSourceEnum_0","epm-emr-business")),
    QUERY("QUERY",new MultiLangEnumBridge("数据查询","DataTraceSourceEnum_1","epm-emr-business")),;

    private final String number;
    private final MultiLangEnumBridge name;

    DataTraceSourceEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
    public String getNumber() {
        return number;
    }
}
