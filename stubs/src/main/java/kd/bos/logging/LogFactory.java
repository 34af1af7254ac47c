// Stand-in for the host platform: hands out loggers that print to stderr (debug only with -Dstub.debug=true).
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.Arrays;

public class LogFactory {
    private static final boolean DEBUG = Boolean.getBoolean("stub.debug");

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void out(String level, String msg, Throwable t) {
            if ("DEBUG".equals(level) && !DEBUG) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(LocalDateTime.now()).append(' ').append(level).append(' ').append(name).append(" - ").append(msg);
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                sb.append(System.lineSeparator()).append(sw);
            }
            System.err.println(sb);
        }

        private static String fmt(String msg, Object... args) {
            if (args == null || args.length == 0) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < args.length && msg != null && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(msg == null ? "null" : msg.substring(from));
            if (i < args.length) {
                sb.append(' ').append(Arrays.toString(Arrays.copyOfRange(args, i, args.length)));
            }
            return sb.toString();
        }

        private static Throwable last(Object... args) {
            return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
        }

        public boolean isDebugEnabled() {
            return DEBUG;
        }

        public boolean isInfoEnabled() {
            return true;
        }

        public void debug(String msg) {
            out("DEBUG", msg, null);
        }

        public void debug(String msg, Object... args) {
            out("DEBUG", fmt(msg, args), last(args));
        }

        public void debug(String msg, Throwable t) {
            out("DEBUG", msg, t);
        }

        public void info(String msg) {
            out("INFO", msg, null);
        }

        public void info(String msg, Object... args) {
            out("INFO", fmt(msg, args), last(args));
        }

        public void info(String msg, Throwable t) {
            out("INFO", msg, t);
        }

        public void warn(String msg) {
            out("WARN", msg, null);
        }

        public void warn(String msg, Object... args) {
            out("WARN", fmt(msg, args), last(args));
        }

        public void warn(String msg, Throwable t) {
            out("WARN", msg, t);
        }

        public void warn(Throwable t) {
            out("WARN", String.valueOf(t), t);
        }

        public void error(String msg) {
            out("ERROR", msg, null);
        }

        public void error(String msg, Object... args) {
            out("ERROR", fmt(msg, args), last(args));
        }

        public void error(String msg, Throwable t) {
            out("ERROR", msg, t);
        }

        public void error(Throwable t) {
            out("ERROR", String.valueOf(t), t);
        }
    }
}
