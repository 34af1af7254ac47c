// Stand-in for the host platform: an application menu's name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private final LocaleString name;

    public AppMenuInfo(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
