// Stand-in for the host platform: session tokens; the stand-in derives the CSRF token from the session id.
package kd.bos.session;

public class SessionManager {
    public static String getCSRFTokenValue(String globalSessionId) {
        return globalSessionId == null ? null : Integer.toHexString(globalSessionId.hashCode());
    }
}
