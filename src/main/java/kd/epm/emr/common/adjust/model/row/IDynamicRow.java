/*
 * Lets adjustment code read and write a row through one set of property-name methods, whatever
 * holds the data. Implementations supply get, set, containsProperty and the held data. The default
 * typed getters all convert the value from get, mostly through toLong or BigDecimal parsing. copy
 * is optional and throws unless an implementation overrides it.
 */
package kd.epm.emr.common.adjust.model.row;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One adjustment row, whatever holds it (a data entity, a dataset row, a sheet row). The typed
 * getters convert the value of {@link #get(String)}; references give their primary key.
 */
public interface IDynamicRow<T> {

    Object get(String propertyName);

    void set(String propertyName, Object value);

    boolean containsProperty(String propertyName);

    T getData();

    void setData(T data);

    /**
     * Key shared by the rows of one load, so rows of the same load can be recognised.
     */
    String getAlgoKey();

    /**
     * Id of the base data referenced by the property; 0 when empty.
     */
    default long getBaseDataId(String propertyName) {
        return toLong(get(propertyName));
    }

    default long getLong(String propertyName) {
        return toLong(get(propertyName));
    }

    default int getInt(String propertyName) {
        Object v = get(propertyName);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        // Text is parsed as a decimal and truncated, so "12.7" gives 12. Null or blank text gives
        // 0, and non-numeric text throws NumberFormatException.
        return v == null || v.toString().trim().isEmpty() ? 0 : new BigDecimal(v.toString().trim()).intValue();
    }

    default String getString(String propertyName) {
        Object v = get(propertyName);
        return v == null ? null : v.toString();
    }

    default BigDecimal getBigDecimal(String propertyName) {
        Object v = get(propertyName);
        if (v == null) {
            // Null gives zero instead of null, so sums need no null checks.
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    default Boolean getBoolean(String propertyName) {
        Object v = get(propertyName);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Any non-zero number is true, so 2 gives true. Text is true only for "true" in any
            // case or for "1", so "yes" gives false, and null gives false.
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /**
     * A copy of this row that can be changed without touching it; deep copies entries too.
     */
    default IDynamicRow<T> copy(boolean deep) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be copied");
    }

    /**
     * Converts an id-like value (number, numeric text, referenced data entity) to a long; 0 when empty.
     */
    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            // A referenced data entity converts through its primary key, which may itself be a
            // number or text.
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        // Text is parsed as a decimal and truncated, so "42.9" gives 42.
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
