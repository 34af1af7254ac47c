/*
 * Roles a quoted dimension plays in a template (hidden, page, row, column, area hidden, prior,
 * filter, model, common page), each with a localised name and a string code from "1" to "9".
 * Unlike QuoteTypeEnum, getByValule throws for an unknown code instead of falling back to a
 * default. getQuoteUseTypeValues splits the codes into the hidden (view) roles and all the others.
 */
package kd.epm.emr.business.template.quote;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum QuoteUseTypeEnum {
    // 隐藏维度
    VIEW(new MultiLangEnumBridge("隐藏维", "QuoteUseTypeEnum_1", "epm-emr-business"), "1"),
    // 页面维度
    PAGE(new MultiLangEnumBridge("页面维", "QuoteUseTypeEnum_2", "epm-emr-business"), "2"),
    // 行维度
    ROW(new MultiLangEnumBridge("行维", "QuoteUseTypeEnum_3", "epm-emr-business"), "3"),
    // 列维度
    COL(new MultiLangEnumBridge("列维", "QuoteUseTypeEnum_4", "epm-emr-business"), "4"),
    // 区域隐藏维度
    AREAVIEW(new MultiLangEnumBridge("区域隐藏维", "QuoteUseTypeEnum_5", "epm-emr-business"), "5"),
    // 优先维
    PRIOR(new MultiLangEnumBridge("优先维", "QuoteUseTypeEnum_6", "epm-emr-business"), "6"),
    // 联动维度
    FILTER(new MultiLangEnumBridge("联动维", "QuoteUseTypeEnum_7", "epm-emr-business"), "7"),
    // 模型
    BIZMODEL(new MultiLangEnumBridge("模型", "QuoteUseTypeEnum_8", "epm-emr-business"), "8"),
    // 公共页面维度
    COMMONPAGE(new MultiLangEnumBridge("公共页面维", "QuoteUseTypeEnum_9", "epm-emr-business"), "9"),
    /**
     * This lone semicolon ends the constant list; new constants go above it and need a code no
     * other constant uses, because getByValule returns the first match.
     */
    ;

    private String value;

    private MultiLangEnumBridge bridge;

    QuoteUseTypeEnum(MultiLangEnumBridge bridge, final String type) {
        this.value = type;
        this.bridge = bridge;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    public static QuoteUseTypeEnum getByValule(String type) {
        for (final QuoteUseTypeEnum t : QuoteUseTypeEnum.values()) {
            if (Objects.equals(t.getValue(), type)) {
                return t;
            }
        }
        // Both null and an unmatched code such as "10" end here with a RuntimeException naming the
        // value.
        throw new RuntimeException("not found QuoteUseTypeEnum :" + type);
    }

    /**
     * isView true gives {"1","5"}, and false gives the other seven codes; a new mutable set is
     * built on each call.
     */
    public static Set<String> getQuoteUseTypeValues(boolean isView) {
        return Arrays.stream(QuoteUseTypeEnum.values())
                .filter(typeEnum -> isViewType(typeEnum) == isView)
                .map(QuoteUseTypeEnum::getValue)
                .collect(Collectors.toCollection(() -> new HashSet<>(16)));
    }

    private static boolean isViewType(QuoteUseTypeEnum typeEnum) {
        // Only VIEW and AREAVIEW count as hidden roles.
        return VIEW == typeEnum || AREAVIEW == typeEnum;
    }

}
