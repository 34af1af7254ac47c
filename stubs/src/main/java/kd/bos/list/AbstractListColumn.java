// Stand-in for the host platform: a list column's settings, kept by name so a list can show them.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractListColumn implements IListColumn {

    protected final Map<String, Object> settings = new LinkedHashMap<>();

    @Override
    public String getKey() {
        return (String) settings.get("key");
    }

    public void setKey(String key) {
        settings.put("key", key);
    }

    public void setFieldName(String fieldName) {
        settings.put("fieldName", fieldName);
    }

    public void setListFieldKey(String listFieldKey) {
        settings.put("listFieldKey", listFieldKey);
    }

    public void setCaption(LocaleString caption) {
        settings.put("caption", caption);
    }

    public void setColumnFilter(boolean columnFilter) {
        settings.put("columnFilter", columnFilter);
    }

    public void setColumnOrder(boolean columnOrder) {
        settings.put("columnOrder", columnOrder);
    }

    public void setHyperlink(boolean hyperlink) {
        settings.put("hyperlink", hyperlink);
    }

    /** Visibility bit mask of the list views (0 = hidden). */
    public void setVisible(int visible) {
        settings.put("visible", visible);
    }

    public void setWidth(LocaleString width) {
        settings.put("width", width);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + settings;
    }
}
