/*
 * Names the four places a target value can come from, with codes "0" to "3" and localized labels.
 * getEnumByCode turns a stored code back into a constant, and toString writes the code, so both
 * directions use the same string.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ShareRuleSourceEnum {

  /**
   * 固定值
   */
  TARGET("0", new MultiLangEnumBridge("固定值", "ShareRuleSourceEnum_1", "epm-emr-business")),
  /**
   * 来源模型的维度/字段
   */
  ORIGIN("1", new MultiLangEnumBridge("来源模型的维度/字段", "ShareRuleSourceEnum_2", "epm-emr-business")),
  /**
   * 因子维度/字段
   */
  FACTOR("2", new MultiLangEnumBridge("因子维度/字段", "ShareRuleSourceEnum_3", "epm-emr-business")),
  /**
   * 按条件取值
   */
  CONDITION("3", new MultiLangEnumBridge("按条件取值", "ShareRuleSourceEnum_4", "epm-emr-business")),

  ;
  private final String code;
  private final MultiLangEnumBridge value;

  ShareRuleSourceEnum(String code, MultiLangEnumBridge value) {
    this.code = code;
    this.value = value;
  }

  /**
   * Checks every constant in declaration order and returns null when none matches, so an unknown
   * or null code must be handled by the caller.
   */
  public static ShareRuleSourceEnum getEnumByCode(String code) {
    for (ShareRuleSourceEnum rateEnum : ShareRuleSourceEnum.values()) {
      if (rateEnum.getCode().equals(code)) {
        return rateEnum;
      }
    }
    return null;
  }

  public String getCode() {
    return code;
  }

  public MultiLangEnumBridge getValue() {
    return value;
  }
  @Override
  public String toString() {
    return code;
  }
}
