package kd.epm.emr.business.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class EmrLicenceControlTest {
    @Test
    public void reportTemplateEtlAndImportFormsShareTheRuleListLicence() {
        // as the host's licence control reads it: licence key -> the forms it covers
        Map<String, Set<String>> forms = new EmrLicenceControl().getFormLicence();
        assertEquals(1, forms.size());
        Set<String> shared = forms.get("emr_rule_list");
        assertEquals(7, shared.size());
        assertTrue(shared.contains("emr_report_list") && shared.contains("epdm_importscheme") && shared.contains("emr_rule_list"));
        try {
            forms.put("emr_other", shared);
            throw new AssertionError("the licence map can be changed");
        } catch (UnsupportedOperationException expected) {
            // read-only for the host
        }
    }
}
