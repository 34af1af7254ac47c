// Stand-in for the host platform: the kinds of business data that can refer to model metadata (for reference checks).
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum RefBizTypeEnum {
    REPORT("报表"), TEMPLATE("报表模板"), ADJUST("调整分录"), ADJUSTDATA("数据调整"), ADJUSTDATASCHEME("数据调整方案"),
    ARTCHECK("勾稽关系"), EXCHANGERATE("汇率"), MAPPING_RELATION("映射关系"), REPORT_EXPORT_MEM("报表导出成员"),
    RULE("规则"), RULETASK("规则任务"), SHAREFACTOR("分摊因子");

    private final String name;

    RefBizTypeEnum(String name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return new MultiLangEnumBridge(name, "RefBizTypeEnum_" + ordinal(), "epm-epbs-common");
    }
}
