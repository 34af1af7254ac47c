// Stand-in for the host platform: a user's roles, read from the store entity "perm_userrole" (user, role).
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("perm_userrole", "role", new QFilter("user", "=", userId).toArray())) {
            roles.add(r.getString("role"));
        }
        return roles;
    }
}
