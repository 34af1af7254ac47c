// Stand-in for the host platform: the operation being run on this thread (its method), set by whoever runs it.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);
    private String opMethod;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
