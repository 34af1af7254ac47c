/*
 * Converts loose values from pages and parameters into typed ones. Every numeric check goes
 * through BigDecimal parsing in isNumber, which convertToLong and convertValueToDecimal rely on.
 * convert2OriginalValue maps a value to the Java type of a business model data type through the
 * private convert. It then either turns a failure into null or rethrows it as KDBizException.
 * Dates are parsed by parseDate, either from epoch milliseconds or from a fixed list of patterns.
 */
package kd.epm.emr.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/**
 * Conversions between the values of pages, parameters and business model fields.
 */
public class TypeUtils {

    /**
     * parse ignores text after a match, so longer patterns must come first or the time would be
     * dropped. For example, "2024-01-05 10:30" fails the seconds pattern and then matches the
     * minutes one.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    private TypeUtils() {
    }

    /**
     * Numbers and numeric text as Long; null when empty or not a number.
     */
    public static Long convertToLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractional numbers are truncated by longValue, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        if (!isNumber(s)) {
            return null;
        }
        // BigDecimal accepts exponents and fractions, so "1e3" gives 1000 and "2.7" gives 2.
        return new BigDecimal(s).longValue();
    }

    /**
     * The value as text; null stays null.
     */
    public static String convertToString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * The value as text for display: null gives "", numbers without trailing zeros or exponent.
     */
    public static String convert2String(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            // Zero is returned as "0" directly. Other values lose their trailing zeros and any
            // exponent, so 12.500 gives 12.5 and 1.0E+3 gives 1000.
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /**
     * True for numbers and for text that is a decimal number (sign, fraction and exponent allowed).
     */
    public static boolean isNumber(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return false;
        }
        try {
            // Only whether parsing succeeds matters; NumberFormatException marks non-numeric text
            // such as "1,000" or "abc".
            new BigDecimal(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Numeric text (thousands separators allowed) as BigDecimal; other text is returned unchanged.
     */
    public static Object convertValueToDecimal(String value) {
        if (value == null) {
            return null;
        }
        // Commas are removed only for the check and the conversion: " 1,234.5 " gives 1234.5,
        // while "abc" comes back as given, untrimmed.
        String s = value.replace(",", "").trim();
        return isNumber(s) ? new BigDecimal(s) : value;
    }

    /**
     * Values given as array, collection or comma-separated text as a list of texts.
     */
    public static List<String> stringToList(Object value) {
        return stringToList(value, ",");
    }

    public static List<String> stringToList(Object value, String separator) {
        if (value == null) {
            return new ArrayList<>(0);
        }
        if (value instanceof Object[]) {
            // Array and collection elements are only turned into text, not trimmed or filtered,
            // and null elements become "null".
            return Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.toList());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.toList());
        }
        String s = value.toString();
        if (s.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        List<String> list = new ArrayList<>();
        // The separator is quoted so it matches literally, even for "|" or ".". Blank parts are
        // dropped, so "a,,b " gives [a, b].
        for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
            String p = part.trim();
            if (!p.isEmpty()) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * A value as it is stored for a field of the given data type (numbers as BigDecimal, Integer or
     * Long, dates as Date, texts and enum values as String). A value that does not fit gives null.
     */
    public static Object convert2OriginalValue(BizModelErDataTypeEnum dataType, Object value) {
        try {
            return convert(dataType, value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * As {@link #convert2OriginalValue(BizModelErDataTypeEnum, Object)}; with throwOnError a value
     * that does not fit the type is reported instead of giving null.
     */
    public static Object convert2OriginalValue(BizModelErDataTypeEnum dataType, Object value, boolean throwOnError) {
        if (!throwOnError) {
            return convert2OriginalValue(dataType, value);
        }
        try {
            return convert(dataType, value);
        } catch (RuntimeException e) {
            // Runtime failures become a business exception whose message holds the value and the
            // data type.
            throw new KDBizException(String.format("value [%s] does not fit data type %s", value, dataType));
        }
    }

    private static Object convert(BizModelErDataTypeEnum dataType, Object value) {
        if (value == null) {
            return null;
        }
        if (dataType == null) {
            // Without a data type the value passes through unchanged.
            return value;
        }
        // For a Date, s stays null. Under any type but DATETIME, a Date therefore ends as null for
        // text types and as a failure for numeric types.
        String s = value instanceof Date ? null : value.toString().trim();
        switch (dataType) {
            case INTEGER:
                // intValueExact rejects fractions and out-of-range text, so "1,200" gives 1200 but
                // "1.5" fails; a Number is narrowed without that check.
                return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(s.replace(",", "")).intValueExact();
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(s.replace(",", "")).longValueExact();
            case NUMBER:
            case CURRENCY:
            case RATIO:
                // A BigDecimal is kept as it is; other values go through their text, so Double 0.1
                // becomes exactly 0.1 as printed.
                return value instanceof BigDecimal ? value : new BigDecimal(s.replace(",", ""));
            case DATETIME:
                return value instanceof Date ? value : parseDate(s);
            default:
                // Every other data type gets the trimmed text.
                return s;
        }
    }

    private static Date parseDate(String s) {
        // Ten or more digits, optionally negative, are taken as epoch milliseconds, which leaves
        // an eight-digit yyyyMMdd text for the pattern list.
        if (s.matches("-?\\d{10,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range fields such as 2024-02-30 instead of rolling
            // them into the next month.
            format.setLenient(false);
            try {
                return format.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // Reaching this line means no pattern matched; convert2OriginalValue turns the exception
        // into null or a KDBizException.
        throw new IllegalArgumentException("not a date: " + s);
    }
}
