// Stand-in for the host platform: a named, typed variable handed to a data-engine query.
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

import kd.bos.algo.DataType;

public class FuncEnv implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Object value;
    private final transient DataType dataType;

    public FuncEnv(String name, Object value, DataType dataType) {
        this.name = name;
        this.value = value;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public DataType getDataType() {
        return dataType;
    }
}
