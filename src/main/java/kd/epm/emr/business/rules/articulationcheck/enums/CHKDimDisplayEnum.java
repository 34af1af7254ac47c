/*
 * Two display settings, keyed by the int indexes 1 and 2.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description :维度展示设置
 *
 */
public enum CHKDimDisplayEnum {

    Reportitemdim(getReportitemdim(), 1),
    FormulaDim(getFormulaDim(), 2);

    /**
     * Loaded once when the constants are created, so getName returns text in the language active
     * at that moment and does no reload.
     */
    private String name;

    private int index;

    CHKDimDisplayEnum(String name, int index) {

        this.name = name;

        this.index = index;

    }

    public int getIndex() {

        return index;

    }

    public String getName() {

        return name;

    }

    private static String getReportitemdim() {
        return ResManager.loadKDString("报表项显示维度设置", "CHKDimDisplayEnum_0", "fi-bcm-common");
    }

    private static String getFormulaDim() {
        return ResManager.loadKDString("公式项维度显示设置", "CHKDimDisplayEnum_1", "fi-bcm-common");
    }

}
