// Stand-in for the host platform: one column of an in-memory dataset.
package kd.bos.algo;

public class Field {

    private final String name;
    private final DataType dataType;
    private final boolean nullable;

    public Field(String name, DataType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
        this.nullable = nullable;
    }

    public Field(String name, DataType dataType) {
        this(name, dataType, true);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
