// Stand-in for the host platform: the database route of each application.
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

public enum AppDBRouteEnum {
    EMR("epm");

    private final String route;

    AppDBRouteEnum(String route) {
        this.route = route;
    }

    public DBRoute getDbRoute() {
        return DBRoute.of(route);
    }
}
