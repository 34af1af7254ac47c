/*
 * Maps a lock operation type to a locker shared across all callers. LOCK_ADJUSTREDIS gets the
 * Redis-based locker, and any other type gets the data-mutex locker. Both instances are created
 * once, when the class loads.
 */
package kd.epm.emr.business.adjust.lock;

import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;

public class AdjustLockOperFactory {

    private final static AdjustRedisOperLocker adjustRedisOperLocker = new AdjustRedisOperLocker();
    private final static AdjustDataMutexOperLocker adjustDataMutexOperLocker = new AdjustDataMutexOperLocker();

    public static IOperLocker getLockerInstance(LockOperTypeEnum.LOCKTYPE locktype) {
        switch (locktype) {
            case LOCK_ADJUSTREDIS:
                return adjustRedisOperLocker;
            default:
                return adjustDataMutexOperLocker;
        }
    }
}
