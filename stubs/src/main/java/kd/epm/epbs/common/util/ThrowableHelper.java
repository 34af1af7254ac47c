// Stand-in for the host platform: texts of exceptions for logs and messages.
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {
    public static String toString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The root cause's message and its first stack lines. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int lines) {
        Throwable root = t;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return generatekernelMessageInfo(root, lines);
    }

    /** The exception's text and its first stack lines. */
    public static String generatekernelMessageInfo(Throwable t, int lines) {
        if (t == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < st.length && i < lines; i++) {
            sb.append(System.lineSeparator()).append("\tat ").append(st[i]);
        }
        return sb.toString();
    }
}
