// Stand-in for the host platform: a request or answer between applications: the operation and its data.
package kd.epm.epbs.common.bean;

import java.io.Serializable;

public class EpbsContext<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String opKey;
    private T data;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
