// Stand-in for the host platform: the base services' own thread pools.
package kd.epm.epbs.common.thread.define;

public enum EpbsThreadPoolDefEnum implements IThreadPoolDef {
    EPBS_RULE_TASK_POOLS
}
