/*
 * Adds one generic payload to the inherited status, so one type covers every reply shape.
 */
package kd.epm.emr.business.analysis.qing.base;

import java.io.Serializable;

/**
 * A light-analysis service result carrying data of type T.
 */
public class ResultDto<T> extends ResultBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, so subclasses can assign it directly without the setter.
     */
    protected T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
