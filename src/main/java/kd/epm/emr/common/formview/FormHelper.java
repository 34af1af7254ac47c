/*
 * Lets one form hand an object to a form it opens: createCustomParam serializes the object into
 * the show parameter under CUSTOM_PARAM_KEY, and the opened form reads that same key back.
 */
package kd.epm.emr.common.formview;

import kd.bos.form.FormShowParameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Passes objects to the forms the module opens.
 */
public class FormHelper {

    /** Custom parameter that carries the serialized input of the opened form. */
    public static final String CUSTOM_PARAM_KEY = "emr_custom_param";

    /**
     * Only static members; no instances.
     */
    private FormHelper() {
    }

    /**
     * Puts the object, serialized, into the show parameter; the opened form reads it back from
     * the custom parameter CUSTOM_PARAM_KEY.
     */
    public static void createCustomParam(FormShowParameter showParameter, Object param) {
        showParameter.setCustomParam(CUSTOM_PARAM_KEY, ObjectSerialUtil.toByteSerialized(param));
    }
}
