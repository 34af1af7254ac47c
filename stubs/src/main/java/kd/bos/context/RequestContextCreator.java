// Stand-in for the host platform: makes the context a pool thread runs with (a copy of the caller's).
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        return RequestContext.copy(RequestContext.get());
    }
}
