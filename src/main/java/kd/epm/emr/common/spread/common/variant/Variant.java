/*
 * Immutable serializable wrapper of one cell value plus an integer type code. The one-argument
 * constructor infers the code from the value's Java class, while the two-argument one takes the
 * caller's code as given. Numbers, numeric strings and booleans are converted to BigDecimal for
 * arithmetic and ordering, so values of different numeric types compare by amount.
 */
package kd.epm.emr.common.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * A typed cell value. vt codes: 0 empty, 3 int, 5 double, 7 string, 8 bool, 9 long, 10 decimal, 12 date,
 * 13 calendar, 14 other object.
 */
public class Variant implements Serializable, Comparable<Variant> {

    private static final long serialVersionUID = 1L;

    public static final int VT_EMPTY = 0;
    public static final int VT_INT = 3;
    public static final int VT_DOUBLE = 5;
    public static final int VT_STRING = 7;
    public static final int VT_BOOL = 8;
    public static final int VT_LONG = 9;
    public static final int VT_DECIMAL = 10;
    public static final int VT_DATE = 12;
    public static final int VT_CALENDAR = 13;
    public static final int VT_OBJECT = 14;

    public static final Variant nullVariant = new Variant(null);
    public static final Variant zeroVariant = new Variant(BigDecimal.ZERO);
    /** The masked text shown instead of a value the user may not see. */
    public static final Variant encryptVariant = new Variant("******", VT_STRING);

    private final Object value;
    private final int vt;

    /**
     * Wrapping a Variant copies its value and code instead of nesting it, so new Variant(v) never
     * holds a Variant.
     */
    public Variant(Object value) {
        if (value instanceof Variant) {
            this.value = ((Variant) value).value;
            this.vt = ((Variant) value).vt;
        } else {
            this.value = value;
            this.vt = typeOf(value);
        }
    }

    /**
     * The code is used even if it disagrees with the value's class. Only a wrapped Variant is
     * unwrapped, and its own code is dropped.
     */
    public Variant(Object value, int vt) {
        this.value = value instanceof Variant ? ((Variant) value).value : value;
        this.vt = vt;
    }

    /**
     * Order matters: Integer, Long and BigDecimal are tested before the general Number check, so
     * only other Number types, such as Double or Float, fall through to VT_DOUBLE.
     */
    private static int typeOf(Object value) {
        if (value == null) {
            return VT_EMPTY;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return VT_INT;
        }
        if (value instanceof Long) {
            return VT_LONG;
        }
        if (value instanceof BigDecimal || value instanceof java.math.BigInteger) {
            return VT_DECIMAL;
        }
        if (value instanceof Number) {
            return VT_DOUBLE;
        }
        if (value instanceof String || value instanceof Character) {
            return VT_STRING;
        }
        if (value instanceof Boolean) {
            return VT_BOOL;
        }
        if (value instanceof Date) {
            return VT_DATE;
        }
        if (value instanceof Calendar) {
            return VT_CALENDAR;
        }
        return VT_OBJECT;
    }

    /**
     * Returns 10 to the power pow as a decimal. pow -2 gives 0.01. pow 3 gives 1E+3 with scale -3,
     * which toString prints as 1000.
     */
    public static Variant getTenPow(int pow) {
        return new Variant(BigDecimal.ONE.scaleByPowerOfTen(pow));
    }

    public Object getValue() {
        return value;
    }

    public int getVt() {
        return vt;
    }

    public boolean isNull() {
        return value == null;
    }

    /**
     * Unlike isNull, this is also true for an empty string. A string of spaces is not empty.
     */
    public boolean isEmpty() {
        return value == null || (value instanceof String && ((String) value).isEmpty());
    }

    /**
     * Surrounding spaces are trimmed before parsing, so " 12.5 " is a number and "12a" is not.
     * Booleans and dates are not numbers here.
     */
    public boolean isNumber() {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return false;
            }
            try {
                new BigDecimal(s);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Null and blank strings give zero; booleans give one or zero. Any other value is parsed from
     * its toString, so a non-numeric string or a Date throws NumberFormatException.
     */
    public BigDecimal toBigDecimal() {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    /**
     * The result keeps 34 significant digits and drops trailing zeros: 10 divided by 4 gives 2.5.
     * A zero, null or blank divisor throws.
     */
    public Variant divide(Variant other) {
        BigDecimal d = other.toBigDecimal();
        if (d.signum() == 0) {
            throw new ArithmeticException("Division by zero");
        }
        return new Variant(toBigDecimal().divide(d, MathContext.DECIMAL128).stripTrailingZeros());
    }

    /**
     * Nulls sort first. Two numbers, including numeric strings, compare by amount, so "10" is
     * greater than 9. Two Dates or two Calendars compare by time. Anything else compares by
     * toString text.
     */
    @Override
    public int compareTo(Variant o) {
        Object other = o == null ? null : o.value;
        if (value == null || other == null) {
            return value == null ? (other == null ? 0 : -1) : 1;
        }
        if (isNumber() && o.isNumber()) {
            return toBigDecimal().compareTo(o.toBigDecimal());
        }
        if (value instanceof Date && other instanceof Date) {
            return ((Date) value).compareTo((Date) other);
        }
        if (value instanceof Calendar && other instanceof Calendar) {
            return ((Calendar) value).compareTo((Calendar) other);
        }
        return toString().compareTo(o.toString());
    }

    /**
     * Two Number values are equal by amount whatever their scale or type, so 2, 2L and 2.00 match.
     * Otherwise both code and value must match, so the string "2" never equals the number 2.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Variant)) {
            return false;
        }
        Variant o = (Variant) obj;
        if (value instanceof Number && o.value instanceof Number) {
            return toBigDecimal().compareTo(o.toBigDecimal()) == 0;
        }
        return vt == o.vt && Objects.equals(value, o.value);
    }

    /**
     * Numbers hash by their stripped BigDecimal, so 2 and 2.00, which equals treats as equal, also
     * get the same hash.
     */
    @Override
    public int hashCode() {
        if (value instanceof Number) {
            return toBigDecimal().stripTrailingZeros().hashCode();
        }
        return Objects.hash(vt, value);
    }

    /**
     * Null prints as empty text, and decimals print without an exponent. Dates and calendars print
     * as epoch milliseconds, which is the text compareTo falls back on.
     */
    @Override
    public String toString() {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Calendar) {
            return String.valueOf(((Calendar) value).getTimeInMillis());
        }
        return value.toString();
    }
}
