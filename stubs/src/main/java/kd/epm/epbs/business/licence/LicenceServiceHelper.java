// Stand-in for the host platform: the licence check of a form. It finds the modules' licence controls
// (META-INF/services), takes the key whose set lists the form (else the form itself) and asks the licence server,
// which is not here: it refuses every key. It grants nothing.
package kd.epm.epbs.business.licence;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.exception.KDBizException;

public class LicenceServiceHelper {
    public static void checkForm(String formId) {
        String key = formId;
        for (LicenceControl control : ServiceLoader.load(LicenceControl.class)) {
            for (Map.Entry<String, Set<String>> e : control.getFormLicence().entrySet()) {
                if (e.getValue().contains(formId)) {
                    key = e.getKey();
                }
            }
        }
        throw new KDBizException("no licence for " + key + " (form " + formId + "): the licence server refuses");
    }
}
