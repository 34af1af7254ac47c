// Stand-in for the host platform: a tracing span (named; nothing is traced in process).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String name;

    TraceSpan(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
