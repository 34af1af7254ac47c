// Stand-in for the host platform: the result of a relation-model save (code 200 = ok).
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;

public class RdResultSave implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String message;

    public boolean isOk() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
