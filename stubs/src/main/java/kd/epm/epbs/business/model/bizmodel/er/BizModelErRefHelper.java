// Stand-in for the host platform: runs the registered business-model field reference checks.
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class BizModelErRefHelper {
    protected static final List<IBizModelErMemberRef> dimDeleteruleList = new ArrayList<>();

    static {
        // the applications' subclasses, found by name (META-INF/services), register their checks in their static blocks
        for (java.util.Iterator<?> it = java.util.ServiceLoader.load(BizModelErRefHelper.class).iterator(); it.hasNext(); ) {
            it.next();
        }
    }

    /** The kinds of business data that refer to the field. */
    public static List<RefBizTypeEnum> check(long modelId, long bizModel, long fieldId, boolean checkRangeRef) {
        List<RefBizTypeEnum> refs = new ArrayList<>();
        for (IBizModelErMemberRef ref : dimDeleteruleList) {
            if (Boolean.TRUE.equals(ref.check(modelId, bizModel, fieldId, checkRangeRef))) {
                refs.add(ref.getRefBizType());
            }
        }
        return refs;
    }
}
