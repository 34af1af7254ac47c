// Stand-in for the host platform: a task that may throw.
package kd.epm.epdm.common.function;

@FunctionalInterface
public interface IRunnable {

    void run() throws Exception;
}
