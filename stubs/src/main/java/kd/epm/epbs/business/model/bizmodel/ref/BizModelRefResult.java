// Stand-in for the host platform: the outcome of a business-model delete check.
package kd.epm.epbs.business.model.bizmodel.ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

public class BizModelRefResult {
    private final List<RefBean> refBeans;

    private BizModelRefResult(List<RefBean> refBeans) {
        this.refBeans = refBeans;
    }

    public static BizModelRefResult success() {
        return new BizModelRefResult(new ArrayList<RefBean>());
    }

    public static BizModelRefResult fail(List<RefBean> refBeans) {
        return new BizModelRefResult(refBeans);
    }

    public static BizModelRefResult fail(RefBean refBean) {
        return new BizModelRefResult(new ArrayList<>(Collections.singletonList(refBean)));
    }

    public boolean isSuccess() {
        return refBeans.isEmpty();
    }

    public List<RefBean> getRefBeans() {
        return refBeans;
    }
}
