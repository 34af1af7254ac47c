/*
 * Compares strings with the collator for the China locale, after handling nulls itself.
 */
package kd.epm.emr.common.util;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders texts the way Chinese readers expect: Chinese characters by their pinyin, other
 * characters as usual. Null sorts first.
 */
public class PinYinComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Collator is not serializable, so the field is transient; it is created lazily on the first
     * compare, which also rebuilds it after deserialization.
     */
    private transient Collator collator;

    @Override
    public int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            // Two nulls are equal, and a single null is smaller.
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        if (collator == null) {
            collator = Collator.getInstance(Locale.CHINA);
        }
        return collator.compare(s1, s2);
    }
}
