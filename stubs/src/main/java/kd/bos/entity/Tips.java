// Stand-in for the host platform: a tip shown on a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private final String type;
    private final String showType;
    private LocaleString content;

    public Tips(String type, String showType) {
        this.type = type;
        this.showType = showType;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
