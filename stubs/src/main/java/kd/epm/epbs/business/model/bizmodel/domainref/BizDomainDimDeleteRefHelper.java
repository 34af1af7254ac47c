// Stand-in for the host platform: runs the registered checks before a dimension leaves a business domain.
package kd.epm.epbs.business.model.bizmodel.domainref;

import java.util.ArrayList;
import java.util.List;

public class BizDomainDimDeleteRefHelper {
    protected static final List<IBizDomainDimDeleteRef> dimDeleteruleList = new ArrayList<>();

    static {
        // the applications' subclasses, found by name (META-INF/services), register their checks in their static blocks
        for (java.util.Iterator<?> it = java.util.ServiceLoader.load(BizDomainDimDeleteRefHelper.class).iterator(); it.hasNext(); ) {
            it.next();
        }
    }

    /** The failing results; empty when the dimension can be removed. */
    public static List<BizDomainRefResult> check(long id, long dimensionId, long modelId) {
        List<BizDomainRefResult> refs = new ArrayList<>();
        for (IBizDomainDimDeleteRef ref : dimDeleteruleList) {
            BizDomainRefResult r = ref.check(id, dimensionId, modelId);
            if (r != null && r.isHasRef()) {
                refs.add(r);
            }
        }
        return refs;
    }
}
