// Stand-in for the host platform: the outcome of a service call: success flag, message and data.
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class EpbsOperationResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String msg;
    private T data;
    private String code;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    /** A result with a code: "0" or "200" mean success. */
    public EpbsOperationResult(String code, String msg) {
        this("0".equals(code) || "200".equals(code), msg);
        this.code = code;
    }

    public EpbsOperationResult(boolean success, String msg, T data) {
        this(success, msg);
        this.data = data;
    }

    public static <T> EpbsOperationResult<T> successOf(T data) {
        return new EpbsOperationResult<>(true, "", data);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "EpbsOperationResult{success=" + success + ", msg=" + msg + ", data=" + data + "}";
    }
}
