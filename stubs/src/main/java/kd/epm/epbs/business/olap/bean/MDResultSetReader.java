// Stand-in for the host platform: reads the rows of a cube query one by one, fields by name.
package kd.epm.epbs.business.olap.bean;

public class MDResultSetReader implements AutoCloseable {

    private final MDResultSet resultSet;
    private int at = -1;

    public MDResultSetReader(MDResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() {
        return ++at < resultSet.getRows().size();
    }

    public Object getOriginalValue(String field) {
        return resultSet.getRows().get(at)[resultSet.getMetaData().getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = getOriginalValue(field);
        return v == null ? null : v.toString();
    }

    @Override
    public void close() {
        at = resultSet.getRows().size();
    }
}
