/*
 * Four report check results with the string indexes "0" to "3", each carrying a multilingual
 * label.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ReportCheckResultEnum {
    UNCHECK(new MultiLangEnumBridge("未检查", "ReportCheckResultEnum_3", "epm-emr-business"), "0"),
    /**
     * 校验通过
     */
    SUCCESS(new MultiLangEnumBridge("全部成功", "ReportCheckResultEnum_0", "epm-emr-business"), "1"),
    /**
     * 校验失败
     */
    FAIL(new MultiLangEnumBridge("全部失败", "ReportCheckResultEnum_1", "epm-emr-business"), "2"),
    /**
     * 校验部分成功，部分失败
     */
    OTHER(new MultiLangEnumBridge("部分成功，部分失败", "ReportCheckResultEnum_2", "epm-emr-business"), "3");


    /**
     * Fixed at construction; unlike the bridge, it cannot be replaced later.
     */
    private final String index;

    private MultiLangEnumBridge bridge;

    ReportCheckResultEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * The bridge field is not final and each constant is one shared instance, so a label set here
     * is seen by every later use of that constant.
     */
    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }
}
