// Stand-in for the host platform: a single-dimension authorization setting (its dimension and setting group).
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

public class SinglePermDimItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dimNumber;
    private final Long groupSetId;

    public SinglePermDimItem(String dimNumber, Long groupSetId) {
        this.dimNumber = dimNumber;
        this.groupSetId = groupSetId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getGroupSetId() {
        return groupSetId;
    }
}
