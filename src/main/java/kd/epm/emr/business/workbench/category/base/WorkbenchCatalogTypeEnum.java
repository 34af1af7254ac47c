/*
 * Lists the kinds of catalog node a workbench can reference, each with a localized label and a
 * code. A constant can be looked up by its code through getByType, or by its constant name through
 * getByStr.
 */
package kd.epm.emr.business.workbench.category.base;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum WorkbenchCatalogTypeEnum {

    ReportTemplate(new MultiLangEnumBridge("报表模板", "WorkbenchCatalogTypeEnum_1", "epm-emr-business"), "1"),
    ReportTemplateCate(new MultiLangEnumBridge("报表模板分类", "WorkbenchCatalogTypeEnum_2", "epm-emr-business"), "2"),
    /**
     * This shares its default label with ReportTemplate and differs only in resource key and code,
     * so getName alone cannot tell the two apart.
     */
    ReportQueryTemplate(new MultiLangEnumBridge("报表模板", "WorkbenchCatalogTypeEnum_3", "epm-emr-business"), "3"),
    ReportQueryTemplateCate(new MultiLangEnumBridge("报表模板分类", "WorkbenchCatalogTypeEnum_4", "epm-emr-business"), "4"),
    FIDMReport(new MultiLangEnumBridge("披露报告", "WorkbenchCatalogTypeEnum_5", "epm-emr-business"), "5");

    private final String type;
    private final MultiLangEnumBridge bridge;

    WorkbenchCatalogTypeEnum(MultiLangEnumBridge clue, String type) {
        this.type = type;
        this.bridge = clue;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return this.type;
    }

    public static WorkbenchCatalogTypeEnum getByType(String type) {
        for (WorkbenchCatalogTypeEnum typeEnum : values()) {
            // A null or unrecognised code returns null.
            if (typeEnum.getType().equalsIgnoreCase(type)) {
                return typeEnum;
            }
        }
        return null;
    }

    public static WorkbenchCatalogTypeEnum getByStr(String str) {
        for (WorkbenchCatalogTypeEnum typeEnum : values()) {
            // The enum does not override toString, so this compares constant names: for example,
            // "reporttemplate" resolves to ReportTemplate.
            if (typeEnum.toString().equalsIgnoreCase(str)) {
                return typeEnum;
            }
        }
        return null;
    }
}
