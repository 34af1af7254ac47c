/*
 * Kinds of thing a template quote can refer to, each with a localised display name and a string
 * code from "1" to "7". getByValule maps a stored code back to a constant and falls back to MEMBER
 * for any unknown or null code. getByHeaderInfoType maps only two header type names and returns
 * null for all others.
 */
package kd.epm.emr.business.template.quote;

import java.util.Objects;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum QuoteTypeEnum {

    /**
     * 引用成员
     */
    MEMBER(new MultiLangEnumBridge("成员", "QuoteTypeEnum_1", "epm-emr-business"), "1"),
    /**
     * 引用自定义属性
     */
    PROPERTY(new MultiLangEnumBridge("自定义属性", "QuoteTypeEnum_2", "epm-emr-business"), "2"),
    /**
     * 引用变量
     */
    VAR(new MultiLangEnumBridge("变量", "QuoteTypeEnum_3", "epm-emr-business"), "3"),
    /**
     * 引用关系字段
     */
    FIELD(new MultiLangEnumBridge("关系字段", "QuoteTypeEnum_4", "epm-emr-business"), "4"),
    /**
     * 引用模型
     */
    BIZMODEL(new MultiLangEnumBridge("模型", "QuoteTypeEnum_5", "epm-emr-business"), "5"),
    /**
     * 引用业务模型
     */
    BIZDOMAIN(new MultiLangEnumBridge("业务模型", "QuoteTypeEnum_6", "epm-emr-business"), "6"),
    /**
     * 引用度量
     */
    METRIC(new MultiLangEnumBridge("度量", "QuoteTypeEnum_7", "epm-emr-business"), "7");

    private String value;

    private MultiLangEnumBridge bridge;

    QuoteTypeEnum(MultiLangEnumBridge bridge, final String type) {
        this.value = type;
        this.bridge = bridge;
    }

    public String getName() {
        // The display text is obtained from the bridge on each call, not stored in the constant.
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * For example, "5" gives BIZMODEL, while "9" or null gives MEMBER, so an unknown code cannot
     * be told apart from a real MEMBER code.
     */
    public static QuoteTypeEnum getByValule(final String type) {
        for (final QuoteTypeEnum t : QuoteTypeEnum.values()) {
            if (Objects.equals(t.getValue(), type)) {
                return t;
            }
        }
        return QuoteTypeEnum.MEMBER;
    }

    public static QuoteTypeEnum getByHeaderInfoType(final String type) {
        QuoteTypeEnum e = null;
        // A null type throws NullPointerException from the string switch; "Dimension" gives
        // MEMBER, "Property" gives PROPERTY, and anything else gives null.
        switch (type) {
            case "Dimension":
                e = QuoteTypeEnum.MEMBER;
                break;
            case "Property":
                e = QuoteTypeEnum.PROPERTY;
                break;
            default:
                break;
        }
        return e;
    }

}
