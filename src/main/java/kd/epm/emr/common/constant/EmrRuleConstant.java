/*
 * Holds fixed lookup sets and maps for rule handling, all wrapped as unmodifiable so callers
 * cannot change shared state. The static block builds the maps once when the class loads. Each
 * rule type value gets a display name, and each type value maps to the whole list of its group, so
 * a lookup by any member of a group returns the same list object.
 */
package kd.epm.emr.common.constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * Constants of the module's rules.
 */
public class EmrRuleConstant {

    /**
     * Ids of the preset rule categories every model gets; they are the same in every environment,
     * so transfers keep them instead of mapping them.
     */
    public static final Collection<Long> ALL_PRESET_RULE_CATEGORY_ID = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(1000000000000000001L, 1000000000000000002L, 1000000000000000003L)));

    /**
     * Dimension types that never become a rule task parameter.
     */
    public static final Collection<DimTypeEnum> DIM_TYPE_IGNORES = Collections.unmodifiableSet(EnumSet.of(
            DimTypeEnum.Account, DimTypeEnum.InternalCompany, DimTypeEnum.AuditTrail, DimTypeEnum.From,
            DimTypeEnum.Route));

    /**
     * Display name of each rule type.
     */
    public static final Map<String, String> RULE_TYPE_NAME_MAP;

    /**
     * The rule types whose numbers and sequences a rule of the given type shares: script rules
     * with script rules, configured rules with configured rules.
     */
    public static final Map<String, List<String>> RULE_TYPE_FILTER_CONDITION_MAP;

    static {
        // Keys are the RuleTypeEnum values, not the enum constants, so lookups take the stored
        // type string.
        Map<String, String> names = new HashMap<>(16);
        names.put(RuleTypeEnum.SCRIPT.getValue(), "脚本规则");
        names.put(RuleTypeEnum.CALCULATE.getValue(), "计算规则");
        names.put(RuleTypeEnum.CONVERT.getValue(), "折算规则");
        names.put(RuleTypeEnum.CONFIG_CAL.getValue(), "配置计算规则");
        names.put(RuleTypeEnum.CONFIG_CONFIGRULE.getValue(), "配置规则");
        names.put(RuleTypeEnum.CONFIG_DERIVATION.getValue(), "派生规则");
        names.put(RuleTypeEnum.CONFIG_PCCALC.getValue(), "母币计算规则");
        names.put(RuleTypeEnum.CONFIG_SHARE.getValue(), "分摊规则");
        RULE_TYPE_NAME_MAP = Collections.unmodifiableMap(names);

        // The lists are wrapped before being shared as map values, so no caller can change one
        // group's members through another key.
        List<String> script = Collections.unmodifiableList(Arrays.asList(RuleTypeEnum.SCRIPT.getValue(),
                RuleTypeEnum.CALCULATE.getValue(), RuleTypeEnum.CONVERT.getValue()));
        List<String> config = Collections.unmodifiableList(Arrays.asList(RuleTypeEnum.CONFIG_CAL.getValue(),
                RuleTypeEnum.CONFIG_CONFIGRULE.getValue(), RuleTypeEnum.CONFIG_DERIVATION.getValue(),
                RuleTypeEnum.CONFIG_PCCALC.getValue(), RuleTypeEnum.CONFIG_SHARE.getValue()));
        Map<String, List<String>> groups = new HashMap<>(16);
        // Every member of a group maps to the same list: looking up CONVERT or SCRIPT both give
        // the list of SCRIPT, CALCULATE and CONVERT; a type in neither list gives null.
        script.forEach(t -> groups.put(t, script));
        config.forEach(t -> groups.put(t, config));
        RULE_TYPE_FILTER_CONDITION_MAP = Collections.unmodifiableMap(groups);
    }

    /**
     * Holds only static constants and is never instantiated.
     */
    private EmrRuleConstant() {
    }
}
