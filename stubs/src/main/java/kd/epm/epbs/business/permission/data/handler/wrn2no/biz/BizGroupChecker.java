// Stand-in for the host platform: checks report cells (members by dimension) of a template group against the member permissions in the store.
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Map;

import kd.epm.epbs.business.permission.bean.PermCheckResult;
import kd.epm.epbs.business.permission.bean.PermStatus;
import kd.epm.epbs.business.permission.data.DimPermStore;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.common.cache.permset.bean.IPermCheckBean;
import kd.epm.epbs.common.enums.DataPermValEnum;

public class BizGroupChecker<T extends BizPermContext> {
    private final long groupId;
    private final T ctx;

    public BizGroupChecker(long groupId, T ctx) {
        this.groupId = groupId;
        this.ctx = ctx;
    }

    public void init(Object param) {
    }

    public long getGroupId() {
        return groupId;
    }

    /** One status per dimension member of the cell; the result is the lowest permission. */
    @SuppressWarnings("rawtypes")
    public PermCheckResult checkCell(Map<String, IPermCheckBean> cell) {
        PermCheckResult result = new PermCheckResult();
        if (cell == null) {
            return result;
        }
        for (Map.Entry<String, IPermCheckBean> e : cell.entrySet()) {
            Object id = e.getValue().getPermId();
            Long memberId = id instanceof Number ? ((Number) id).longValue() : null;
            DataPermValEnum level = memberId == null ? DataPermValEnum.WRITE : DimPermStore.level(ctx.getModelId(), e.getKey(), memberId);
            result.addPermStatus(new PermStatus(new String[]{e.getKey()}, new Object[]{e.getValue()}, level));
        }
        return result;
    }
}
