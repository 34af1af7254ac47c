/*
 * Stateless helpers that turn cell and field values into BigDecimal or Double, compute entry
 * amounts, walk member trees and build display text and control keys. Each method handles null
 * itself, so callers can pass raw values.
 */
package kd.epm.emr.common.adjust.util;

import java.math.BigDecimal;

import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Small conversions shared by adjustment pages, validators and tasks.
 */
public class AdjustCommonUtil {

    /** Prefix of the F7 control that shows a dimension on the adjustment page. */
    public static final String F7_KEY_PREFIX = "f7_";

    private AdjustCommonUtil() {
    }

    /**
     * Numbers and numeric text (thousands separators allowed) as BigDecimal; empty gives zero.
     */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the printed digits of a double, so 0.1 becomes 0.1
            // rather than its binary expansion.
            return new BigDecimal(value.toString());
        }
        // Comma separators are removed before parsing, so "1,234.50" gives 1234.50. Other text
        // that is not a number throws NumberFormatException.
        String s = value.toString().replace(",", "").trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /**
     * Numbers and numeric text as Double; empty gives null (the cell stays blank).
     */
    public static Double convertToDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String s = value.toString().replace(",", "").trim();
        // Separators are handled as in convertToBigDecimal, but blank text gives null instead of
        // zero.
        return s.isEmpty() ? null : Double.valueOf(s);
    }

    public static boolean isZeroBigDecimal(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static BigDecimal stripTrailingZeros(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // stripTrailingZeros leaves 0.000 as 0E-3, so zero is returned plainly.
        return value.signum() == 0 ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    /**
     * The amount of an entry: debit minus credit, empty sides counting as zero.
     */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        BigDecimal d = debit == null ? BigDecimal.ZERO : debit;
        BigDecimal c = credit == null ? BigDecimal.ZERO : credit;
        // For debit 100 and credit 30 the amount is 70; a credit alone gives a negative amount.
        return d.subtract(c);
    }

    /**
     * The ancestor of child (or child itself) that sits directly below parent; null when child
     * is not below parent.
     */
    public static MemberBean getParentDirectChild(MemberBean parent, MemberBean child) {
        if (parent == null || child == null) {
            return null;
        }
        MemberBean current = child;
        // Walks up from child, comparing each ancestor's id with the id of parent. In a tree A > B
        // > C, parent A with child C returns B, and parent A with child B returns B itself.
        // Passing the same member as both gives null, since a member is not below itself.
        while (current != null) {
            MemberBean up = current.getParent();
            if (up != null && up.getId().equals(parent.getId())) {
                return current;
            }
            current = up;
        }
        return null;
    }

    public static String getShowText(ShowTypeEnum showType, String number, String name) {
        // NUMBER and SHOWNUMBER both show only the number.
        if (showType == ShowTypeEnum.NUMBER || showType == ShowTypeEnum.SHOWNUMBER) {
            return number;
        }
        if (showType == ShowTypeEnum.NAME) {
            return name;
        }
        // Every other show type, or null, gives the number and the name joined by a space.
        return number + " " + name;
    }

    /**
     * Key of the F7 control of a dimension, e.g. f7_entity.
     */
    public static String buildF7Key(DimensionBean dimension) {
        // Locale.ROOT keeps the key the same under every user locale, because default-locale
        // lowercasing can change letters such as I.
        return F7_KEY_PREFIX + dimension.getNumber().toLowerCase(java.util.Locale.ROOT);
    }
}
