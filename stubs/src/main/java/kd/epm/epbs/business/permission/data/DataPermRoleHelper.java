// Stand-in for the host platform: runs an action for a data permission role found by number in the store entity "perm_role".
package kd.epm.epbs.business.permission.data;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.epm.service.EpmResult;

public class DataPermRoleHelper {
    @SuppressWarnings("rawtypes")
    public static EpmResult execute(String roleNumber, Function<Long, EpmResult> action) {
        DynamicObject role = QueryServiceHelper.queryOne("perm_role", "id", new QFilter[]{new QFilter("number", "=", roleNumber)});
        if (role == null) {
            return new EpmResult(400, "role not found: " + roleNumber, null);
        }
        return action.apply(role.getLong("id"));
    }
}
