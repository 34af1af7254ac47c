// Stand-in for the host platform: a logger that can also time a piece of work (startWatch, then infoEnd/debugEnd
// log the message with the elapsed milliseconds).
package kd.epm.epbs.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WatchLogger {
    private final Log log;
    private final boolean enabled;
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(boolean enabled, Class<?> clazz) {
        this.enabled = enabled;
        this.log = LogFactory.getLog(clazz);
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    private String elapsed(String msg) {
        Long s = start.get();
        return s == null ? msg : msg + " (" + (System.currentTimeMillis() - s) + "ms)";
    }

    public void infoEnd(String msg) {
        if (enabled) {
            log.info(elapsed(msg));
        }
    }

    public void debugEnd(String msg) {
        log.debug(elapsed(msg));
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void info(String msg) {
        if (enabled) {
            log.info(msg);
        }
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    public void error(Throwable t) {
        log.error(t);
    }
}
