// Stand-in for the host platform: data permissions kept in the store entity "epbs_dataperm" (model, dimension number or object key,
// member id, user id or 0 for everyone, permval 0 none / 1 read / 2 write). Without a row a member is writable.
package kd.epm.epbs.business.permission.data;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;

public class DimPermStore {
    public static final String ENTITY = "epbs_dataperm";

    private static QFilter userFilter(Long modelId) {
        return new QFilter("model", "=", modelId)
                .and(new QFilter("user", "in", new Long[]{RequestContext.get().getCurrUserId(), 0L}));
    }

    public static boolean hasRules(Long modelId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{userFilter(modelId)});
    }

    /** The user's permission on a member: his own row, else the row for everyone, else write. */
    public static DataPermValEnum level(Long modelId, String dim, Long memberId) {
        DataPermValEnum everyone = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "user,permval",
                new QFilter[]{userFilter(modelId).and(new QFilter("dimension", "=", dim)).and(new QFilter("member", "=", memberId))})) {
            DataPermValEnum v = DataPermValEnum.indexofVal(row.getInt("permval"));
            if (row.getLong("user") != 0L) {
                return v;
            }
            everyone = v;
        }
        return everyone != null ? everyone : DataPermValEnum.WRITE;
    }

    /** Whether a member with this permission belongs to the set the context asks for (NO: no permission, READ_NO: not writable, WRITE/MANAGE: writable, else readable). */
    public static boolean selects(DataPermTypeEnum type, DataPermValEnum level) {
        String t = type == null ? "READ_WRITE" : type.name();
        switch (t) {
            case "NO":
                return level == DataPermValEnum.NOT_PERM;
            case "READ_NO":
                return level != DataPermValEnum.WRITE;
            case "WRITE":
            case "MANAGE":
                return level == DataPermValEnum.WRITE;
            default:
                return level != DataPermValEnum.NOT_PERM;
        }
    }

    public static boolean allows(Long modelId, String dim, Long memberId, DataPermTypeEnum type) {
        return selects(type, level(modelId, dim, memberId));
    }
}
