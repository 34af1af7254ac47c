/*
 * Checks LicenceServiceHelper.checkForm on three forms that are all refused. emr_report_list and
 * emr_importscheme_n are refused under the emr_rule_list key, while any other form is refused
 * under its own id. Each message also names the form that was checked.
 */
package kd.epm.emr.business.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.licence.LicenceServiceHelper;

public class EmrLicenceControlTest {
    /**
     * Returns the refusal message, and fails the test when no KDBizException is thrown.
     */
    private static String refusal(String formId) {
        try {
            LicenceServiceHelper.checkForm(formId);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("licence granted for " + formId);
        // Never reached after fail; it only satisfies the compiler.
        return null;
    }

    @Test
    public void formsSharingTheRuleKeyAreRefusedUnderItAndOthersUnderTheirOwnId() {
        assertEquals("no licence for emr_rule_list (form emr_report_list): the licence server refuses",
                refusal("emr_report_list"));
        assertEquals("no licence for emr_rule_list (form emr_importscheme_n): the licence server refuses",
                refusal("emr_importscheme_n"));
        assertEquals("no licence for emr_other_form (form emr_other_form): the licence server refuses",
                refusal("emr_other_form"));
    }
}
