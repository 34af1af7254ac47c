// Stand-in for the host platform: a granted member of a data permission record (member id and its entity).
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

public class DataPermMemItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long memId;
    private final String entityNumber;

    public DataPermMemItem(Long memId, String entityNumber) {
        this.memId = memId;
        this.entityNumber = entityNumber;
    }

    public Long getMemId() {
        return memId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
