// Stand-in for the host platform: a field of an entity's metadata (key, caption, column); T is its value type.
package kd.bos.metadata.entity.commonfield;

public abstract class Field<T> {

    private String key;
    private String name;
    private String fieldName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The table column. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The column's SQL type (java.sql.Types). */
    public abstract int getFieldDBType();

    /** The value type as the stand-in store names it (long, int, decimal, bool, date, string). */
    public abstract String getStoreType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + key + ", " + name + ", " + fieldName + "}";
    }
}
