// Stand-in for the host platform: applications and their menus, read from the store entities
// "bos_devportal_bizapp" (id, name) and "bos_devportal_appmenu" (id, app, name); null when not there.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import stubhost.Store;
import stubhost.Values;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        Map<String, Object> row = Store.row("bos_devportal_bizapp", appId);
        return row == null ? null : new AppInfo(new LocaleString(Values.toStr(row.get("name"))));
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        Map<String, Object> row = Store.row("bos_devportal_appmenu", menuId);
        if (row == null || (row.get("app") != null && !Values.eq(row.get("app"), appId))) {
            return null;
        }
        return new AppMenuInfo(new LocaleString(Values.toStr(row.get("name"))));
    }
}
