// Stand-in for the host platform: a form's configuration (its plug-ins).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormConfig {

    private final String formId;
    private final List<Object> plugins = new ArrayList<>();

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    @Override
    public String toString() {
        return "FormConfig{" + formId + ", plugins=" + plugins + "}";
    }
}
