/*
 * Result whose key and status code are fixed at construction, while tips and color can be set
 * afterwards.
 */
package kd.epm.emr.business.bizstatus.model;

import java.io.Serializable;

/**
 * 业务状态查询结果：命中的成员组合键、状态码、提示与锁定颜色
 */
public class StatusResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * Stored as a raw int; this class gives no meaning to any particular code.
     */
    private int statusCode;
    private String tips;
    private String color;

    public StatusResult(String key, int statusCode) {
        this.key = key;
        this.statusCode = statusCode;
    }

    /**
     * Delegates to the two-argument constructor, then sets tips; color stays null until setColor
     * runs.
     */
    public StatusResult(String key, int statusCode, String tips) {
        this(key, statusCode);
        this.tips = tips;
    }

    public String getKey() {
        return key;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
