// Stand-in for the host platform: string helpers (empty = null or "", blank = only whitespace).
package kd.epm.epbs.common.util;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.toString().equals(b.toString());
    }

    public static String substringAfterLast(String s, String separator) {
        if (isEmpty(s) || isEmpty(separator)) {
            return "";
        }
        int at = s.lastIndexOf(separator);
        return at < 0 || at == s.length() - separator.length() ? "" : s.substring(at + separator.length());
    }

    public static boolean containsAny(CharSequence s, CharSequence... searches) {
        if (isEmpty(s) || searches == null) {
            return false;
        }
        for (CharSequence c : searches) {
            if (c != null && s.toString().contains(c)) {
                return true;
            }
        }
        return false;
    }

    /** Only unicode digits, not empty. */
    public static boolean isNumeric(CharSequence s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String replaceOnce(String text, String search, String replacement) {
        if (isEmpty(text) || isEmpty(search) || replacement == null) {
            return text;
        }
        int at = text.indexOf(search);
        return at < 0 ? text : text.substring(0, at) + replacement + text.substring(at + search.length());
    }
}
