// Stand-in for the host platform: value access on a form's data model for plug-in helpers.
package kd.epm.epbs.formplugin;

import kd.bos.form.IFormView;

public class EpbsBaseFunction {

    private final IFormView view;

    public EpbsBaseFunction(IFormView view) {
        this.view = view;
    }

    public Object getValue(String key) {
        return view.getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        view.getModel().setValue(key, value);
    }
}
