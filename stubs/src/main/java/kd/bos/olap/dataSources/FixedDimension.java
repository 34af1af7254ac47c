// Stand-in for the host platform: a dimension fixed to one member for a whole save command.
package kd.bos.olap.dataSources;

public class FixedDimension {

    private final String name;
    private final String value;

    public FixedDimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
