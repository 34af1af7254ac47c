// Stand-in for the host platform: result of an SDK service call (code, message, data).
package kd.sdk.epm.service;

import java.io.Serializable;

public class EpmResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;
    private String message;
    private T data;

    public EpmResult(int code) {
        this.code = code;
    }

    public EpmResult(int code, T data) {
        this.code = code;
        this.data = data;
        if (data instanceof String) {
            this.message = (String) data;
        }
    }

    public EpmResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> EpmResult<T> success(T data) {
        return new EpmResult<T>(200, null, data);
    }

    public static <T> EpmResult<T> partSuccess(T data, String message) {
        return new EpmResult<T>(201, message, data);
    }

    public static <T> EpmResult<T> badRequest(String message) {
        return new EpmResult<T>(400, message, null);
    }

    public static <T> EpmResult<T> badRequest(String message, T data) {
        return new EpmResult<T>(400, message, data);
    }

    public static <T> EpmResult<T> error(String message) {
        return new EpmResult<T>(500, message, null);
    }

    public static <T> EpmResult<T> error(String message, T data) {
        return new EpmResult<T>(500, message, data);
    }

    public void setMsg(String message) {
        this.message = message;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "EpmResult{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
