// Stand-in for the host platform: the preset members of the process dimension, each parent listed before its children.
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ProcessPreMemberEnum {
    EIRPT("EIRPT", "合并数", null, false),
    ERPT("ERPT", "组织数", EIRPT, false),
    IRPT("IRPT", "个别数", ERPT, false),
    RPT("RPT", "报表数", IRPT, true),
    ADJ("ADJ", "调整数", IRPT, true),
    SRPT("SRPT", "汇总数", IRPT, true),
    RADJ("RADJ", "报表调整", ERPT, true),
    ERADJ("ERADJ", "组织调整", ERPT, true),
    EJE("EJE", "抵销分录", ERPT, true),
    CRPT("CRPT", "合并报表数", EIRPT, false),
    CC("CC", "合并计算", CRPT, true),
    CADJ("CADJ", "合并调整", CRPT, true);

    private final String number;
    private final String name;
    private final ProcessPreMemberEnum parent;
    private final boolean leaf;

    ProcessPreMemberEnum(String number, String name, ProcessPreMemberEnum parent, boolean leaf) {
        this.number = number;
        this.name = name;
        this.parent = parent;
        this.leaf = leaf;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return new MultiLangEnumBridge(name, "ProcessPreMemberEnum_" + ordinal(), "epm-epbs-common");
    }

    public ProcessPreMemberEnum getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public AggoprtEnum getAggoprtEnum() {
        return AggoprtEnum.ADD;
    }
}
