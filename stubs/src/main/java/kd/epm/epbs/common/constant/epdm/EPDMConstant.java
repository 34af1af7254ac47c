// Stand-in for the host platform: constants of the data model platform: the row key field, its database route
// and its data link (none is configured in the stand-in host).
package kd.epm.epbs.common.constant.epdm;

import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;

public class EPDMConstant {
    public static final String[] PK_KEYS = {"id"};

    public static DBRoute getDBRoute() {
        return DBRoute.of("epdm");
    }

    public static DynamicObject getLink(String number, boolean withFields, boolean required) {
        return null;
    }
}
