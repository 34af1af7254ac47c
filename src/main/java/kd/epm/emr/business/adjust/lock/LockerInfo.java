/*
 * Per-key state for ApplicationLocker: the raw lock key, its group, the operation name and whether
 * the last request obtained it.
 */
package kd.epm.emr.business.adjust.lock;

import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;

class LockerInfo {
    private final String groupId;
    private final String originLockStr;
    /**
     * Volatile, so a flag written by one thread is visible to another thread that later reads it.
     */
    private volatile boolean isLocked = false;
    private String opName = "";

    public LockerInfo(String groupId, String originLockStr, LockOperTypeEnum lockerTypeEnum, String opName) {
        this.originLockStr = originLockStr;
        this.opName = opName;
        // The group is prefixed with the lock type's opType, so one groupId under different
        // operation types forms separate groups.
        this.groupId = lockerTypeEnum.opType() + "_" + groupId;
    }

    public String getOpName() {
        return opName;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public String groupId() {
        return groupId;
    }

    public String originLockStr() {
        return originLockStr;
    }

    @Override
    public String toString() {
        return originLockStr();
    }
}
