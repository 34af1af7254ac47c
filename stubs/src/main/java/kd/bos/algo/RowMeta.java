// Stand-in for the host platform: the columns of an in-memory dataset (names are matched case-insensitively).
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public DataType getFieldDataType(int i) {
        return fields[i].getDataType();
    }

    /** A field, or null when it is missing and failOnMissing is false. */
    public Field getField(String name, boolean failOnMissing) {
        int i = getFieldIndex(name, failOnMissing);
        return i < 0 ? null : fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    /** Index of a field; throws when it is missing. */
    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    /** Index of a field, or -1 when it is missing and failOnMissing is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null && failOnMissing) {
            return getFieldIndex(name);
        }
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
