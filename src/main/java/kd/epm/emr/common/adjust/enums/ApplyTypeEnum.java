/*
 * Holds each scope type as a stored code and a multi-language label, and reads codes leniently so
 * that both the codes and stored boolean strings resolve.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Whether a scope entry includes (applicable) or excludes (exception) its members.
 */
public enum ApplyTypeEnum {

    APPLICABLE("0", new MultiLangEnumBridge("适用", "ApplyTypeEnum_0", "epm-emr-common")),
    EXCEPTION("1", new MultiLangEnumBridge("例外", "ApplyTypeEnum_1", "epm-emr-common"));

    private final String type;
    private final MultiLangEnumBridge name;

    ApplyTypeEnum(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getNameString() {
        return name.loadKDString();
    }

    /**
     * A stored boolean ("true"/"false") is read as exception/applicable; unknown values give APPLICABLE.
     */
    public static ApplyTypeEnum getByType(String type) {
        // For example, "1", "TRUE" and "true" give EXCEPTION, while "0", "false", null and "x" all
        // give APPLICABLE, so this method never returns null.
        if (EXCEPTION.type.equals(type) || "true".equalsIgnoreCase(type)) {
            return EXCEPTION;
        }
        return APPLICABLE;
    }
}
