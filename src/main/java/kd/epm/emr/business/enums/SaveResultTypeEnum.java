/*
 * Two save modes, ACCUMULATE with value "1" and OVERWRITE with value "0", each with a multilingual
 * label; only the string value is exposed, through getValue.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum SaveResultTypeEnum {
    ACCUMULATE("1",new MultiLangEnumBridge("累加","SaveResultTypeEnum_1","epm-emr-business")),
    OVERWRITE("0", new MultiLangEnumBridge("覆盖","SaveResultTypeEnum_2","epm-emr-business")),
    ;

    private String value;
    private MultiLangEnumBridge multiLangEnumBridge;

    SaveResultTypeEnum(String value, MultiLangEnumBridge m) {
        this.value = value;
        this.multiLangEnumBridge=m;
    }

    public String getValue() {
        return value;
    }
}
