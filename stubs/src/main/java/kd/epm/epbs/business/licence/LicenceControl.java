// Stand-in for the host platform: base of a module's licence control; the module names which forms share a licence key. It grants nothing.
package kd.epm.epbs.business.licence;

import java.util.Map;
import java.util.Set;

public abstract class LicenceControl {
    protected abstract Map<String, Set<String>> getFormLicence();
}
