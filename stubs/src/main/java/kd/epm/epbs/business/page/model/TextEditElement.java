// Stand-in for the host platform: a text field element of a generated page.
package kd.epm.epbs.business.page.model;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element {

    public TextEditElement(String name, String sign, String entityNumber) {
        super(name, sign, entityNumber);
    }

    @Override
    protected ControlAp newControlAp(String key) {
        return new FieldAp(key);
    }
}
