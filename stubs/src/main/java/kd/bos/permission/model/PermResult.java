// Stand-in for the host platform: the outcome of a permission change.
package kd.bos.permission.model;

public class PermResult {

    private final boolean ok;
    private final String msg;

    public PermResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }
}
