/*
 * The constants declare no fields or method bodies, so everything they provide through
 * IThreadPoolDef comes from the interface itself or from Enum, such as name().
 */
package kd.epm.emr.common.thread.define;

import kd.epm.epbs.common.thread.define.IThreadPoolDef;

/**
 * The module's thread pools; the constant name is the pool name.
 */
public enum EmrThreadPoolDefEnum implements IThreadPoolDef {
    EMR_COMMON,
    EMR_ADJUST_COMMON,
    EMR_ADJUST_CHILD_TASKOPER,
    EMR_LINK_CREATE_POOLS,
    EMR_ALLINONE_SERVICE,
    EMR_ALLINONE_DISPATCHER,
    EMR_ALLINONE_CALCUTE,
    EMR_MERGE_AGG_POOLS,
    EMR_EXPORT_REPORT_SHEET,
    EMR_REPORT_CHK_POOLS,
    EMR_RULE_EXECUTE_POOLS,
    EMR_SHARE_RULE_POOLS
}
