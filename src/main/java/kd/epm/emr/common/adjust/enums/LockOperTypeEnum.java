/*
 * Bundles, for each lock kind, the settings that locking code reads through plain accessors;
 * RecomputeLocker is the only kind.
 */
package kd.epm.emr.common.adjust.enums;

/**
 * Kinds of adjustment locks: the lock mechanism, the entity the lock belongs to, whether it is
 * strict, and the operation name used as a group prefix.
 */
public enum LockOperTypeEnum {

    RecomputeLocker(LOCKTYPE.LOCK_DATAMUTEX, "emr_rptadjust", true, "recompute");

    /**
     * The lock mechanism: the data mutex or the adjustment's own cache lock.
     */
    public enum LOCKTYPE {
        LOCK_DATAMUTEX, LOCK_ADJUSTREDIS
    }

    /**
     * Each constant fixes all four values at declaration, and every field is final, so none can
     * change later.
     */
    private final LOCKTYPE locktype;
    private final String entityKey;
    private final boolean strict;
    private final String opType;

    LockOperTypeEnum(LOCKTYPE locktype, String entityKey, boolean strict, String opType) {
        this.locktype = locktype;
        this.entityKey = entityKey;
        this.strict = strict;
        this.opType = opType;
    }

    public LOCKTYPE getLocktype() {
        return locktype;
    }

    public String entityKey() {
        return entityKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String opType() {
        return opType;
    }
}
