// Stand-in for the host platform: the outcome of a member reference check.
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.List;

public class MemberRefResult {
    private final List<RefBean> refBeans;

    private MemberRefResult(List<RefBean> refBeans) {
        this.refBeans = refBeans;
    }

    public static MemberRefResult success() {
        return new MemberRefResult(new ArrayList<RefBean>());
    }

    public static MemberRefResult fail(List<RefBean> refBeans) {
        return new MemberRefResult(refBeans);
    }

    public boolean isSuccess() {
        return refBeans.isEmpty();
    }

    public List<RefBean> getRefBeans() {
        return refBeans;
    }
}
