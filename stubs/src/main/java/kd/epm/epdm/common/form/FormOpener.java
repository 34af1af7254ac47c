// Stand-in for the host platform: sizes a form opened as a dialog (kept as the show parameter's "inlineStyleCss").
package kd.epm.epdm.common.form;

import kd.bos.form.FormShowParameter;

public class FormOpener {

    public static void buildInlineStyleCss(FormShowParameter parameter, String width, String height) {
        parameter.setCustomParam("inlineStyleCss", "width:" + width + ";height:" + height);
    }
}
