/*
 * Base for builders that supply custom field definitions plus matching row data, with helpers that
 * derive related keys from a field key.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.List;

import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskCustomColData;

public abstract class AbstractRuleTaskCustomBuilder {
    public static final String HIDDEN_SIGN = "_hidden";


    /**
     * 获取字段信息集合
     */
    public abstract List<FieldInfo> getFileds();


    /**
     * 获取数据集合
     * 下标0即为：单据体第一行数据
     */
    public abstract List<List<RuleTaskCustomColData>> getData();


    /**
     * Appends the hidden suffix, e.g. "type" → "type_hidden".
     */
    public static String getHiddenValue(String value) {
        return value + HIDDEN_SIGN;
    }


    /**
     * Prefixes "sign", e.g. "12" → "sign12".
     */
    public static String getSignByNumber(String fieldNumber) {
        return "sign" + fieldNumber;
    }
}
