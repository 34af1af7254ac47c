// Stand-in for the host platform: a value holder that lambdas can update.
package kd.epm.epbs.common.util;

public class Recorder<T> {
    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
