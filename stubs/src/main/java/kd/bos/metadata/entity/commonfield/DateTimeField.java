// Stand-in for the host platform: a date field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<java.util.Date> {

    @Override
    public int getFieldDBType() {
        return java.sql.Types.TIMESTAMP;
    }

    @Override
    public String getStoreType() {
        return "date";
    }
}
