// Stand-in for the host platform: a plain list column.
package kd.bos.list;

import kd.bos.entity.Tips;

public class ListColumn extends AbstractListColumn {

    public void setBlankFieldCanOrderAndFilter(boolean value) {
        settings.put("blankFieldCanOrderAndFilter", value);
    }

    public void setAutoTextWrap(boolean value) {
        settings.put("autoTextWrap", value);
    }

    public void setContext(ListColumnContext context) {
        settings.put("context", context);
    }

    public void setCtlTips(Tips tips) {
        settings.put("ctlTips", tips);
    }
}
