// Stand-in for the host platform: the current request's user and account, one per thread.
// The stand-in host starts every thread with a default user; the runner or a test may set its own.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext defaultContext = newDefault();

    private long currUserId;
    private String userName;
    private String accountId;
    private String client;
    private String loginIP;
    private String globalSessionId;
    private String traceId;

    private static RequestContext newDefault() {
        RequestContext rc = new RequestContext();
        rc.currUserId = 1L;
        rc.userName = "admin";
        rc.accountId = "1";
        rc.client = "stub";
        rc.loginIP = "127.0.0.1";
        rc.globalSessionId = "stub-session";
        rc.traceId = "stub-trace";
        return rc;
    }

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = copy(defaultContext);
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Sets the context of the current thread (used by the runner, tests and thread pools). */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Sets the context that new threads and requests start with. */
    public static void setDefault(RequestContext rc) {
        defaultContext = copy(rc);
    }

    public static RequestContext copy(RequestContext src) {
        RequestContext rc = new RequestContext();
        if (src != null) {
            rc.currUserId = src.currUserId;
            rc.userName = src.userName;
            rc.accountId = src.accountId;
            rc.client = src.client;
            rc.loginIP = src.loginIP;
            rc.globalSessionId = src.globalSessionId;
            rc.traceId = src.traceId;
        }
        return rc;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    /** The site's address as the client sees it (system property stub.contextPath), or null. */
    public String getClientFullContextPath() {
        return System.getProperty("stub.contextPath");
    }

    public String getTraceId() {
        return traceId;
    }
}
