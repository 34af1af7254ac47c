/*
 * Enumerates the sync states of pushing a dimension tree into a model, each carrying a string code
 * from "1" to "6" that getValue returns.
 */
package kd.epm.emr.business.model.bizmodel.enums;

/**
 **********************************************
 * @program: epm-emr
 * @description:同步df维度树至模型 同步状态
 **********************************************
 */
public enum BizModelToMddxStatusEnum {

    /**
     * 默认
     */
    DEFAULT("1"),
    /**
     * 进行中
     */
    PROCESSING("2"),
    /**
     * 成功
     */
    SUCCESS("3"),
    /**
     * 失败
     */
    FAIL("4"),
    /**
     * 撤回成功
     */
    RETRACT_SUCCESS("5"),
    /**
     * 撤回失败
     */
    RETRACT_FAIL("6");

    /**
     * Codes are distinct, so a code maps back to exactly one constant.
     */
    private String value;

    private BizModelToMddxStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
