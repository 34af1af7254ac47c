/*
 * Five result types, each with a multilingual label and an int index from 1 to 5.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ChkResultTypeEnum {

    PASS(new MultiLangEnumBridge("通过","ChkResultTypeEnum_0","fi-bcm-common"),1),
    UNPASS(new MultiLangEnumBridge("不通过","ChkResultTypeEnum_1","fi-bcm-common"),2),
    UNPASSBUTNOTEFFECT(new MultiLangEnumBridge("不通过（不影响上报）","ChkResultTypeEnum_2","fi-bcm-common"),3),
    FORCEPASS(new MultiLangEnumBridge("强制通过","ChkResultTypeEnum_3","fi-bcm-common"),4),
    UNCHECK(new MultiLangEnumBridge("未检查","ChkResultTypeEnum_4","fi-bcm-common"),5);

    private String name;

    private int index;

    private MultiLangEnumBridge bridge;

    ChkResultTypeEnum(MultiLangEnumBridge bridge, int index) {
        this.bridge = bridge;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Never returns null. An unmatched index such as 0 or 6 falls back to PASS, so an unknown
     * index reads the same as a real pass.
     */
    public static ChkResultTypeEnum getEnumByIndex(int index) {
        for (ChkResultTypeEnum type : values()) {
            if (type.getIndex() == index) {
                return type;
            }
        }
        return PASS;
    }
}
