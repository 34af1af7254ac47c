/*
 * Lists the preset investment change types. For each it holds the number, a default sequence, the
 * structural effect as a ChangeEnum and a bridge to its multi-language name. getAllCode lists all
 * preset numbers in declaration order. getEnumByValue4Rule maps a number back to its preset, so
 * code that holds only a number can tell presets from custom types.
 */
package kd.epm.emr.common.invest;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The preset investment change types every model gets. The code is the change type's number;
 * the value is the same number as rules refer to it.
 */
public enum InvChangeTypeEnum {

    initNewlyAdded("initNewlyAdded", 1, ChangeEnum.Increase,
            new MultiLangEnumBridge("期初新增", "InvChangeTypeEnum_1", "epm-emr-common")),
    sameControlParentNewlyAdded("sameControlParentNewlyAdded", 2, ChangeEnum.Increase,
            new MultiLangEnumBridge("同控母公司新增", "InvChangeTypeEnum_2", "epm-emr-common")),
    sameControlParentDisposal("sameControlParentDisposal", 3, ChangeEnum.Decrease,
            new MultiLangEnumBridge("同控母公司处置", "InvChangeTypeEnum_3", "epm-emr-common"));

    private final String code;
    /**
     * The default sequence is 1, 2 and 3 in declaration order.
     */
    private final int defaultDseq;
    private final ChangeEnum change;
    private final MultiLangEnumBridge bridge;

    InvChangeTypeEnum(String code, int defaultDseq, ChangeEnum change, MultiLangEnumBridge bridge) {
        this.code = code;
        this.defaultDseq = defaultDseq;
        this.change = change;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the same string as getCode; getEnumByValue4Rule matches against it.
     */
    public String getValue() {
        return code;
    }

    public int getDefaultDseq() {
        return defaultDseq;
    }

    /**
     * The change index (see ChangeEnum).
     */
    public String getChange() {
        // Returns the index text, so initNewlyAdded gives "1" and sameControlParentDisposal gives
        // "2".
        return change.getIndex();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public static List<String> getAllCode() {
        // Builds a new list on each call, sized to the number of constants, so callers may change
        // it freely.
        List<String> codes = new ArrayList<>(values().length);
        for (InvChangeTypeEnum e : values()) {
            codes.add(e.code);
        }
        return codes;
    }

    /**
     * The preset type of a change type number; null for a custom type.
     */
    public static InvChangeTypeEnum getEnumByValue4Rule(String value) {
        for (InvChangeTypeEnum e : values()) {
            // The match is exact and case-sensitive; a null value matches nothing, so it also
            // yields null.
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
