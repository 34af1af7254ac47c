// Stand-in for the host platform: a control of a form, known by its key; records what the code sets on it.
package kd.bos.form.control;

import stubhost.Host;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    protected void record(String what, Object value) {
        Host.record("control", key + "." + what + "=" + value);
    }
}
