// Stand-in for the host platform: error codes of the base services.
package kd.epm.epbs.common.error;

import kd.bos.exception.ErrorCode;

public enum CommonErrorCode {
    CHK_FORMULA_ERROR("epbs.chk.001", "勾稽公式错误。"),
    CHK_FORMULA_MISSING_SYMBOL("epbs.chk.002", "勾稽公式缺少比较符。"),
    MISSED_MUSTINPUT_FIELD("epbs.data.001", "缺少必录字段：%s。"),
    VIOLATE_UNIQUE("epbs.data.002", "违反唯一性校验。"),
    NO_THROW_ERROR("epbs.rule.001", "");

    private final String errorCode;
    private final String message;

    CommonErrorCode(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorCode create() {
        return new ErrorCode(errorCode, message);
    }
}
