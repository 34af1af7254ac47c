// Stand-in for the host platform: the layout metadata of a field control.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    public FieldAp(String key) {
        super(key);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        settings.put("quickAddNew", quickAddNew);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        settings.put("fireUpdEvt", fireUpdEvt);
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        settings.put("fieldTextAlign", fieldTextAlign);
    }

    public void setLabelDirection(String labelDirection) {
        settings.put("labelDirection", labelDirection);
    }

    public void setLabelWidth(LocaleString labelWidth) {
        settings.put("labelWidth", labelWidth);
    }

    public void setFieldFontSize(int fieldFontSize) {
        settings.put("fieldFontSize", fieldFontSize);
    }
}
