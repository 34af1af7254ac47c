// Stand-in for the host platform: runs the registered business-model delete checks.
package kd.epm.epbs.business.model.bizmodel.ref;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

public class BizModelDeleteRefHelper {
    protected static final List<IBizModelDeleteRef> dimDeleteruleList = new ArrayList<>();

    static {
        // the applications' subclasses, found by name (META-INF/services), register their checks in their static blocks
        for (java.util.Iterator<?> it = java.util.ServiceLoader.load(BizModelDeleteRefHelper.class).iterator(); it.hasNext(); ) {
            it.next();
        }
    }

    /** Everything that refers to the business model; empty when it can be deleted. */
    public static List<RefBean> check(long id, long modelId) {
        List<RefBean> refs = new ArrayList<>();
        for (IBizModelDeleteRef ref : dimDeleteruleList) {
            BizModelRefResult r = ref.check(id, modelId);
            if (r != null && !r.isSuccess()) {
                refs.addAll(r.getRefBeans());
            }
        }
        return refs;
    }
}
