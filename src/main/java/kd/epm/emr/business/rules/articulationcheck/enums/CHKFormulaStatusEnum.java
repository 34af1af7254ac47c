/*
 * Enabled and disabled states, carried as the string indexes "1" and "0".
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description :公式状态
 *
 */
public enum CHKFormulaStatusEnum {

    enable(getEnable(), "1"),
    disable(getDisable(), "0");

    private String index;

    /**
     * The name argument is not stored; getName loads the text again on every call.
     */
    CHKFormulaStatusEnum(String name, String index) {
        this.index = index;
    }

    public String getName() {
        // Every index other than "0" maps to the enabled text.
        switch (index) {
            case "0":
                return getDisable();
            default:
                return getEnable();
        }
    }

    public String getIndex() {

        return index;

    }


    private static String getEnable() {
        return ResManager.loadKDString("启用", "CHKFormulaStatusEnum_0", "fi-bcm-common");
    }

    private static String getDisable() {
        return ResManager.loadKDString("禁用", "CHKFormulaStatusEnum_1", "fi-bcm-common");
    }

}
