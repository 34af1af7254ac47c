// Stand-in for the host platform: result of a cell permission check: the lowest permission found and the member statuses behind it.
package kd.epm.epbs.business.permission.bean;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.DataPermValEnum;

public class PermCheckResult {
    private final List<PermStatus> permStatuses = new ArrayList<>();
    private DataPermValEnum permValEnum = DataPermValEnum.WRITE;

    public void addPermStatus(PermStatus status) {
        permStatuses.add(status);
        if (status.getPermVal().getVal() < permValEnum.getVal()) {
            permValEnum = status.getPermVal();
        }
    }

    public List<PermStatus> getPermStatuses() {
        return permStatuses;
    }

    public DataPermValEnum getPermValEnum() {
        return permValEnum;
    }

    public boolean isHasAllPerm() {
        return permValEnum == DataPermValEnum.WRITE;
    }
}
