/*
 * Functional interface for one no-argument action with no result.
 */
package kd.epm.emr.business.allinone.thread;

@FunctionalInterface
public interface IRunner {
    void doRun();
}
