/*
 * Single no-argument callback; JVMShutdownHook.addHook runs it as shutdown work.
 */
package kd.epm.emr.business.allinone.thread;

@FunctionalInterface
public interface IHook {
    void doHook();
}
