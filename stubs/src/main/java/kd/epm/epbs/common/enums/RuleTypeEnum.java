// Stand-in for the host platform: rule types ("ruletype" values, numeric text) and their edit forms.
package kd.epm.epbs.common.enums;

public enum RuleTypeEnum {
    SCRIPT("1", "epbs_rule_script_edit"),
    CALCULATE("2", "epbs_rule_calculate_edit"),
    CONVERT("3", "epbs_rule_convert_edit"),
    CONFIG_CAL("4", "epbs_rule_config_edit"),
    CONFIG_PCCALC("5", "epbs_rule_pccalc_edit"),
    CONFIG_SHARE("6", "epbs_rule_share_edit"),
    CONFIG_DERIVATION("7", "epbs_rule_derivation_edit"),
    CONFIG_CONFIGRULE("8", "epbs_rule_configrule_edit");

    private final String value;
    private final String editFormId;

    RuleTypeEnum(String value, String editFormId) {
        this.value = value;
        this.editFormId = editFormId;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return Integer.parseInt(value);
    }

    public String getEditFormId() {
        return editFormId;
    }

    public static RuleTypeEnum getEnumFromValue(String value) {
        for (RuleTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
