/*
 * Checks that opening the multi-dimension scope picker from a link-mapping page records a modal
 * show of the picker form, carrying the caption, the model ids and the whole serialized parameter.
 * RecordingFormView records the call instead of rendering it, and Host.records() exposes what was
 * shown as text that the test searches.
 */
package kd.epm.emr.business.adjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.adjust.model.scope.MutiDimScopeF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

/** The link-mapping page's multi-dimension picker: a modal form carrying the whole parameter. */
public class EmrF7UtilTest {
    @Before
    public void clear() {
        Store.clear();
    }

    @Test
    public void scopePickerOpensModalWithTheSerializedParameter() {
        MutiDimScopeF7Parameter p = new MutiDimScopeF7Parameter();
        p.setModelId(1L);
        p.setBizModelId(403L);
        p.setCaption("Source scope");
        p.setShowDimScope(Collections.singletonMap("d_account", 102L));
        EmrF7Util.showMutiDimScopeF7Page(new RecordingFormView("emr_linkmappingentity", "page1"), p, null);
        // The records are matched as text, so every assertion here depends on their key=value
        // formatting.
        String shown = Host.records().toString();
        assertTrue(shown, shown.contains("formId=emr_linkmutidimf7") && shown.contains("Modal"));
        assertTrue(shown, shown.contains("caption=Source scope") && shown.contains("model=1, bizmodel=403"));
        // the picker page reads the whole parameter back from its custom parameter
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("f7_parameter=([^,}]+)").matcher(shown);
        assertTrue(m.find());
        MutiDimScopeF7Parameter back = ObjectSerialUtil.deSerializedBytes(m.group(1));
        assertEquals(Long.valueOf(102L), back.getShowDimScope().get("d_account"));
    }
}
