/*
 * Maps each preview entry role to an alias string. SOURCE and FACTOR carry dotted prefixes, SELF
 * an empty one, and the other three dollar-delimited markers.
 */
package kd.epm.emr.business.enums;

/**
 * 分摊预览之预览分录别名
 */
public enum ShareRuleModelMappingEnum {

    /**
     * 来源
     */
    SOURCE("A."),
    /**
     * 因子
     */
    FACTOR("B."),
    /**
     * 模型
     */
    SELF(""),

    RAW_SOURCE("$RS$"),
    RAW_FACTOR("$RF$"),
    HIDDEN("$HD$");

    ShareRuleModelMappingEnum() {
    }

    /**
     * Set by the one-argument constructor, which every constant uses.
     */
    private String alias;

    ShareRuleModelMappingEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
