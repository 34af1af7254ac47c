/*
 * Lists the non-dimension nodes of an export file-name rule. Each node has an id, a group prefix
 * and a localized display name, and each can be found by id or by group.
 */
package kd.epm.emr.common.report;

import kd.bos.dataentity.resource.ResManager;

/** Parts of an exported file name that are not dimension members: the report (template) and a fixed text. */
public enum FileNameRuleNodeEnum {
    REPORT("1", "report", "报表"),
    FIXVALUE("2", "fixvalue", "固定值");

    private final String id;
    /**
     * This is the prefix EmrPropertyEntry checks a property number against to tell report and
     * fixed-value nodes apart.
     */
    private final String group;
    private final String name;

    FileNameRuleNodeEnum(String id, String group, String name) {
        this.id = id;
        this.group = group;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        // Resolves the text on every call through ResManager. The key is built from the id, for
        // example "FileNameRuleNodeEnum_1" for REPORT, and the stored text serves as the default.
        return ResManager.loadKDString(name, "FileNameRuleNodeEnum_" + id, "epm-emr-common");
    }

    /** The constant with this id, or null. */
    public static FileNameRuleNodeEnum getById(String id) {
        for (FileNameRuleNodeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** The constant with this group, or null. */
    public static FileNameRuleNodeEnum getByGroup(String group) {
        for (FileNameRuleNodeEnum e : values()) {
            // This is an exact match, unlike EmrPropertyEntry's prefix test. Here "reportname"
            // finds nothing and returns null.
            if (e.group.equals(group)) {
                return e;
            }
        }
        return null;
    }
}
