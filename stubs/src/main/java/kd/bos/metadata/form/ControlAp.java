// Stand-in for the host platform: the layout metadata of a control; its settings are kept by name.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    protected final Map<String, Object> settings = new LinkedHashMap<>();

    public ControlAp(String key) {
        settings.put("key", key);
    }

    public String getKey() {
        return (String) settings.get("key");
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setWidth(LocaleString width) {
        settings.put("width", width);
    }

    public void setHeight(LocaleString height) {
        settings.put("height", height);
    }

    public void setFontSize(int fontSize) {
        settings.put("fontSize", fontSize);
    }

    public void setTextAlign(String textAlign) {
        settings.put("textAlign", textAlign);
    }

    public void setAlignSelf(String alignSelf) {
        settings.put("alignSelf", alignSelf);
    }

    public void setStyle(Style style) {
        settings.put("style", style);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + settings;
    }
}
