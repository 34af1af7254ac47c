// Stand-in for the host platform: runs the registered business-domain delete checks.
package kd.epm.epbs.business.model.bizmodel.domainref;

import java.util.ArrayList;
import java.util.List;

public class BizDomainDeleteRefHelper {
    protected static final List<IBizDomainDeleteRef> dimDeleteruleList = new ArrayList<>();

    static {
        // the applications' subclasses, found by name (META-INF/services), register their checks in their static blocks
        for (java.util.Iterator<?> it = java.util.ServiceLoader.load(BizDomainDeleteRefHelper.class).iterator(); it.hasNext(); ) {
            it.next();
        }
    }

    /** The failing results; empty when the domain can be deleted. */
    public static List<BizDomainRefResult> check(long id, long modelId) {
        List<BizDomainRefResult> refs = new ArrayList<>();
        for (IBizDomainDeleteRef ref : dimDeleteruleList) {
            BizDomainRefResult r = ref.check(id, modelId);
            if (r != null && r.isHasRef()) {
                refs.add(r);
            }
        }
        return refs;
    }
}
