/*
 * Gives each adjustment operation a numeric code, a multi-language label and a batch flag. The
 * code is looked up linearly, and a null result means the code is unknown. The label is offered
 * both resolved, through getName, and as the raw bridge.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Adjustment operations. The value is stored as the operation type of trace logs; forceBatch
 * marks operations that always run as a batch task.
 */
public enum AdjustOperationTypeEnum {

    /**
     * Codes run from 1 to 14 in declaration order with no gaps. getEnumByValue returns the first
     * match, so a new operation needs a value not used here.
     */
    PERIODCONTINUEOPERATION(1, new MultiLangEnumBridge("期间延续", "AdjustOperationTypeEnum_1", "epm-emr-common"), true),
    YEARCONTINUEOPERATION(2, new MultiLangEnumBridge("年度延续", "AdjustOperationTypeEnum_2", "epm-emr-common"), true),
    AUDITOPERATION(3, new MultiLangEnumBridge("审核", "AdjustOperationTypeEnum_3", "epm-emr-common"), false),
    BACKOPERATION(4, new MultiLangEnumBridge("打回", "AdjustOperationTypeEnum_4", "epm-emr-common"), false),
    SAVEOPERATION(5, new MultiLangEnumBridge("保存", "AdjustOperationTypeEnum_5", "epm-emr-common"), false),
    DELETEOPERATION(6, new MultiLangEnumBridge("删除", "AdjustOperationTypeEnum_6", "epm-emr-common"), false),
    COPYOPERATION(7, new MultiLangEnumBridge("复制", "AdjustOperationTypeEnum_7", "epm-emr-common"), true),
    COPYNOCHECKOPERATION(8, new MultiLangEnumBridge("复制（不校验）", "AdjustOperationTypeEnum_8", "epm-emr-common"), true),
    CHARGEOPERATION(9, new MultiLangEnumBridge("冲销", "AdjustOperationTypeEnum_9", "epm-emr-common"), true),
    SKIPORGCOPYOPERATION(10, new MultiLangEnumBridge("跨组织复制", "AdjustOperationTypeEnum_10", "epm-emr-common"), true),
    SPILTORGCOPYOPERATION(11, new MultiLangEnumBridge("拆分组织复制", "AdjustOperationTypeEnum_11", "epm-emr-common"), true),
    DELETELINK(12, new MultiLangEnumBridge("删除联动", "AdjustOperationTypeEnum_12", "epm-emr-common"), false),
    CREATELINK(13, new MultiLangEnumBridge("生成联动", "AdjustOperationTypeEnum_13", "epm-emr-common"), false),
    ADJUSTIMPORT(14, new MultiLangEnumBridge("引入", "AdjustOperationTypeEnum_14", "epm-emr-common"), false);

    /**
     * Held as an int, unlike the string codes of the other adjustment enums, so the lookup
     * compares with ==.
     */
    private final int value;
    private final MultiLangEnumBridge nameBridge;
    /**
     * True for PERIODCONTINUEOPERATION, YEARCONTINUEOPERATION, CHARGEOPERATION and the four copy
     * operations, and false for all the others.
     */
    private final boolean forceBatch;

    AdjustOperationTypeEnum(int value, MultiLangEnumBridge nameBridge, boolean forceBatch) {
        this.value = value;
        this.nameBridge = nameBridge;
        this.forceBatch = forceBatch;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * Returns the unresolved bridge, for callers that keep the label or resolve it themselves
     * instead of taking the text now.
     */
    public MultiLangEnumBridge getNameBridge() {
        return nameBridge;
    }

    public boolean isForceBatch() {
        return forceBatch;
    }

    /**
     * Values outside 1 to 14, such as 0 or 15, return null.
     */
    public static AdjustOperationTypeEnum getEnumByValue(int value) {
        for (AdjustOperationTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
