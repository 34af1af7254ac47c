/*
 * Holds one change record of an entity member: the change type id, the date the change takes
 * effect and the date it expires. The effective date is fixed at construction, while the type and
 * the expiry date can still be reset. The Date objects are held as passed, so changing one outside
 * this class also changes the record.
 */
package kd.epm.emr.common.model.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * One business change record of an entity member: the change type and the period it is
 * effective in (no expiry date = still effective).
 */
public class EntityChangeRd implements Serializable {

    private static final long serialVersionUID = 1L;

    private long changeTypeId;
    /**
     * Never reassigned after construction; a null value here sorts first in EntityChangeCache.
     */
    private final Date bizEffDate;
    private Date bizExpDate;

    public EntityChangeRd(long changeTypeId, Date bizEffDate) {
        this(changeTypeId, bizEffDate, null);
    }

    public EntityChangeRd(long changeTypeId, Date bizEffDate, Date bizExpDate) {
        this.changeTypeId = changeTypeId;
        this.bizEffDate = bizEffDate;
        this.bizExpDate = bizExpDate;
    }

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public Date getBizEffDate() {
        return bizEffDate;
    }

    public Date getBizExpDate() {
        return bizExpDate;
    }

    public void setBizExpDate(Date bizExpDate) {
        this.bizExpDate = bizExpDate;
    }
}
