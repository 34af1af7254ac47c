/*
 * Lists the ways a workbench catalog entry can be displayed, each tied to a localized label and a
 * one-character code. getByType maps a stored code back to its constant, and getALLDisplay joins
 * every code into one comma-separated string.
 */
package kd.epm.emr.business.workbench.category.base;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum WorkbenchCatalogDisplayTypeEnum {

    /**
     * The codes run "1" to "5" in declaration order, and getALLDisplay emits them in that same
     * order.
     */
    REPORTEDIT(new MultiLangEnumBridge("报表编制", "WorkbenchCatalogDisplayTypeEnum_1", "epm-emr-business"), "1"),
    STATICFILE(new MultiLangEnumBridge("静态文档", "WorkbenchCatalogDisplayTypeEnum_2", "epm-emr-business"), "2"),
    REPORTQUERY(new MultiLangEnumBridge("报表查询", "WorkbenchCatalogDisplayTypeEnum_3", "epm-emr-business"), "3"),
    QUERYSCHEME(new MultiLangEnumBridge("查询方案", "WorkbenchCatalogDisplayTypeEnum_4", "epm-emr-business"), "4"),
    FIDMREPORT(new MultiLangEnumBridge("披露报告", "WorkbenchCatalogDisplayTypeEnum_5", "epm-emr-business"), "5");

    private final String type;
    private final MultiLangEnumBridge bridge;

    WorkbenchCatalogDisplayTypeEnum(MultiLangEnumBridge clue, String type) {
        this.type = type;
        this.bridge = clue;
    }

    public String getName() {
        // The label is resolved on every call, so it follows the current language rather than
        // being cached.
        return bridge.loadKDString();
    }

    public String getType() {
        return this.type;
    }

    public static WorkbenchCatalogDisplayTypeEnum getByType(String type) {
        for (WorkbenchCatalogDisplayTypeEnum typeEnum : values()) {
            // A null or unknown code matches no constant and yields null, so callers must check
            // the result.
            if (typeEnum.getType().equalsIgnoreCase(type)) {
                return typeEnum;
            }
        }
        return null;
    }

    public static String getALLDisplay() {

        List<String> list = new ArrayList<>(WorkbenchCatalogDisplayTypeEnum.values().length);
        for (WorkbenchCatalogDisplayTypeEnum typeEnum : values()) {
            list.add(typeEnum.getType());
        }
        // For the five constants this yields "1,2,3,4,5".
        return String.join(",", list.toArray(new String[0]));
    }


}
