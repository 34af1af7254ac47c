// Stand-in for the host platform: pieces of rule expressions: V("..") reads a value, C("..") names a computed combination.
package kd.epm.epbs.business.rules.support.scriptbuild;

public enum RuleScriptElementEnum {
    SCRIPT_ELEMENT_V_EXPRESSION("V(\"%s\")"),
    SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION("C(\"%s\")");

    private final String pattern;

    RuleScriptElementEnum(String pattern) {
        this.pattern = pattern;
    }

    public String supplyScript(CharSequence content) {
        return String.format(pattern, content);
    }

    /** The content as text (e.g. a StringJoiner). */
    public String supplyScript(Object content) {
        return String.format(pattern, content);
    }
}
