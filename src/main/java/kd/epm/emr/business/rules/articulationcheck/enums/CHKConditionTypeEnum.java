/*
 * Condition operators, each with a numeric string code, the operator text used in expressions and
 * a multilingual description. Lookups work by code or by operator text. Two helpers decode a
 * stored "code.serialized value" string into either a rendered condition or a pair of operator and
 * value.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public enum CHKConditionTypeEnum {

    EQUALS("0", "=", new MultiLangEnumBridge("等于", "MethodEnum_0", "fi-bcm-common")),
    INCLUDE("1", "in", new MultiLangEnumBridge("包含于", "MethodEnum_0", "fi-bcm-common")),
    NOT_INCLUDE("2", "notin", new MultiLangEnumBridge("不包含于", "MethodEnum_1", "fi-bcm-common")),
    LIKE("3", "like", new MultiLangEnumBridge("匹配字符", "MethodEnum_2", "fi-bcm-common")),
    NOT_LIKE("4", "notlike", new MultiLangEnumBridge("不匹配字符", "MethodEnum_3", "fi-bcm-common")),
    GREATER_THAN("5", ">", new MultiLangEnumBridge("大于", "MethodEnum_4", "fi-bcm-common")),
    GREATER_THAN_EQUAL("6", ">=", new MultiLangEnumBridge("大于等于", "MethodEnum_5", "fi-bcm-common")),
    LESS_THAN("7", "<", new MultiLangEnumBridge("小于", "MethodEnum_6", "fi-bcm-common")),
    LESS_THAN_EQUAL("8", "<=", new MultiLangEnumBridge("小于等于", "MethodEnum_7", "fi-bcm-common")),
    IS_EMPTY("9", "null", new MultiLangEnumBridge("为空", "MethodEnum_8", "fi-bcm-common")),
    IS_NOT_EMPTY("10", "notnull", new MultiLangEnumBridge("不为空", "MethodEnum_9", "fi-bcm-common"));

    private String code;

    private String expression;

    private MultiLangEnumBridge description;

    CHKConditionTypeEnum(String code, String expression, MultiLangEnumBridge description) {
        this.code = code;
        this.expression = expression;
        this.description = description;
    }


    public String getCode() {
        return code;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static CHKConditionTypeEnum getByCode(String code) {
        for (CHKConditionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The operator text must match exactly, case included; unknown text gives null.
     */
    public static CHKConditionTypeEnum getByExpression(String expression) {
        for (CHKConditionTypeEnum value : values()) {
            if (value.expression.equals(expression)) {
                return value;
            }
        }
        return null;
    }

    /**
     * @param expression (code.objvalue)
     */
    public static String getCodeByExpression(String expression) {
        // Splits at the first dot only, so any dots inside the serialized value stay with it.
        // Example: code 1 with value a,b gives in(a,b), and code 5 with value 100 gives "> 100".
        // The value is deserialized before the code is checked. An unknown code, a missing dot or
        // empty input all give null.
        if (StringUtils.isNotEmpty(expression)) {
            String[] split = expression.split("\\.", 2);
            if (split.length == 2) {
                CHKConditionTypeEnum byCode = CHKConditionTypeEnum.getByCode(split[0]);
                String value = (String) ObjectSerialUtil.deSerializedBytes(split[1]);// 非string会有Bug
                if (byCode != null) {
                    switch (byCode) {
                        case INCLUDE:
                        case NOT_INCLUDE:
                            return byCode.expression + "(" + value + ")";
                        default:
                            return byCode.expression + " " + value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param expression (code.objvalue)
     */
    public static Pair<CHKConditionTypeEnum, String> getCodeValueByExpression(String expression) {
        if (StringUtils.isNotEmpty(expression)) {
            String[] split = expression.split("\\.", 2);
            if (split.length == 2) {
                // Unlike the method above, an unknown code still yields a pair, with null as its
                // first element. Only empty input or a missing dot give null.
                CHKConditionTypeEnum byCode = CHKConditionTypeEnum.getByCode(split[0]);
                String value = (String) ObjectSerialUtil.deSerializedBytes(split[1]);// 非string会有Bug
                return new Pair<>(byCode, value);
            }
        }
        return null;
    }
}
