// Stand-in for the host platform: column types of in-memory datasets, with value conversion.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public abstract class DataType {

    public static final DataType StringType = new StringType();
    public static final DataType LongType = new LongType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType AnyType = new AnyType();

    /** Converts a value to the Java type that columns of this type hold. */
    public static Object convertValue(DataType type, Object value) {
        return type == null ? value : type.convert(value);
    }

    /** The type that suits a Java value. */
    public static DataType fromValue(Object v) {
        if (v instanceof String) return StringType;
        if (v instanceof Long) return LongType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof Number) return BigDecimalType;
        if (v instanceof Timestamp) return TimestampType;
        if (v instanceof Date) return DateType;
        if (v instanceof Boolean) return BooleanType;
        return AnyType;
    }

    abstract Object convert(Object v);

    public String getName() {
        return getClass().getSimpleName();
    }

    /** The Java class of the values of this type. */
    public Class<?> getJavaType() {
        if (this == StringType) return String.class;
        if (this == LongType) return Long.class;
        if (this == IntegerType) return Integer.class;
        if (this == BigDecimalType) return java.math.BigDecimal.class;
        if (this == DateType) return Date.class;
        if (this == TimestampType) return Timestamp.class;
        if (this == BooleanType) return Boolean.class;
        return Object.class;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    static final class StringType extends DataType {
        Object convert(Object v) {
            return v == null ? null : v.toString();
        }
    }

    static final class LongType extends DataType {
        Object convert(Object v) {
            if (v == null || v instanceof Long) return v;
            if (v instanceof Number) return ((Number) v).longValue();
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        }
    }

    static final class IntegerType extends DataType {
        Object convert(Object v) {
            if (v == null || v instanceof Integer) return v;
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s).intValue();
        }
    }

    static final class BigDecimalType extends DataType {
        Object convert(Object v) {
            if (v == null || v instanceof BigDecimal) return v;
            if (v instanceof Number) return new BigDecimal(v.toString());
            String s = v.toString().trim();
            return s.isEmpty() || "null".equals(s) ? null : new BigDecimal(s);
        }
    }

    static final class DateType extends DataType {
        Object convert(Object v) {
            if (v == null || v instanceof Date) return v;
            if (v instanceof Number) return new Date(((Number) v).longValue());
            String s = v.toString().trim();
            if (s.isEmpty() || "null".equals(s)) return null;
            if (s.matches("-?\\d+")) return new Date(Long.parseLong(s));
            if (s.length() == 10) s = s + " 00:00:00";
            return new Date(Timestamp.valueOf(s).getTime());
        }
    }

    static final class TimestampType extends DataType {
        Object convert(Object v) {
            if (v == null || v instanceof Timestamp) return v;
            Date d = (Date) DateType.convert(v);
            return d == null ? null : new Timestamp(d.getTime());
        }
    }

    static final class BooleanType extends DataType {
        Object convert(Object v) {
            if (v == null || v instanceof Boolean) return v;
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
    }

    static final class AnyType extends DataType {
        Object convert(Object v) {
            return v;
        }
    }
}
