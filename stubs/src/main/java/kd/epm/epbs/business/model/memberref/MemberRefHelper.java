// Stand-in for the host platform: runs the registered member reference checks.
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class MemberRefHelper {
    protected static final List<IMemberRef> memberRefList = new ArrayList<>();

    static {
        // the applications' subclasses, found by name (META-INF/services), register their checks in their static blocks
        for (java.util.Iterator<?> it = java.util.ServiceLoader.load(MemberRefHelper.class).iterator(); it.hasNext(); ) {
            it.next();
        }
    }

    /** The references found, by kind of business data; empty when nothing refers to the members. */
    public static Map<RefBizTypeEnum, List<RefBean>> check(long modelId, long dimensionId, List<Long> memberIds,
            boolean isPropValue) {
        Map<RefBizTypeEnum, List<RefBean>> refs = new LinkedHashMap<>();
        for (IMemberRef ref : memberRefList) {
            MemberRefResult r = ref.check(modelId, dimensionId, memberIds, isPropValue);
            if (r != null && !r.isSuccess()) {
                refs.computeIfAbsent(ref.getMemberRefBizType(), k -> new ArrayList<>()).addAll(r.getRefBeans());
            }
        }
        return refs;
    }
}
