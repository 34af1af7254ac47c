/*
 * Mutable holder for one derivation expression row, whose seven fields are all Strings. Most come
 * in pairs such as ruleset and ruleset_value or tardim and tardim_value, while tarfield stands
 * alone. No constructor is declared, so the implicit no-arg one leaves every field null until its
 * setter is called.
 */
package kd.epm.emr.business.rules.derivationrule.models;

/**
 * 派生表达式VO
 */
public class DerivationExpressionVO {

    // 关联数据集（表达式字段）
    private String ruleset_value;
    // 关联数据集（表达式字段）
    private String ruleset;
    // 源视图维度（表达式字段）
    private String tardim;
    // 源视图维度（表达式字段）
    private String tardim_value;
    // 源视图维度成员（表达式字段）
    private String tarenum;
    // 源视图维度成员（表达式字段）
    private String tarenum_value;
    // 源模型字段（表达式字段）
    private String tarfield;

    /**
     * Accessor names copy the field names including the underscore, as in getRuleset_value, rather
     * than using camel case.
     */
    public String getRuleset_value() {
        return ruleset_value;
    }

    public void setRuleset_value(String ruleset_value) {
        this.ruleset_value = ruleset_value;
    }

    public String getRuleset() {
        return ruleset;
    }

    public void setRuleset(String ruleset) {
        this.ruleset = ruleset;
    }

    public String getTardim() {
        return tardim;
    }

    public void setTardim(String tardim) {
        this.tardim = tardim;
    }

    public String getTardim_value() {
        return tardim_value;
    }

    public void setTardim_value(String tardim_value) {
        this.tardim_value = tardim_value;
    }

    public String getTarenum() {
        return tarenum;
    }

    public void setTarenum(String tarenum) {
        this.tarenum = tarenum;
    }

    public String getTarenum_value() {
        return tarenum_value;
    }

    public void setTarenum_value(String tarenum_value) {
        this.tarenum_value = tarenum_value;
    }

    public String getTarfield() {
        return tarfield;
    }

    public void setTarfield(String tarfield) {
        this.tarfield = tarfield;
    }
}
