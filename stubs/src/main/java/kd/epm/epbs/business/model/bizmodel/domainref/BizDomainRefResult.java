// Stand-in for the host platform: the outcome of a business-domain (or domain dimension) delete check.
package kd.epm.epbs.business.model.bizmodel.domainref;

import kd.epm.epbs.business.model.memberref.RefBean;

public class BizDomainRefResult {
    private boolean hasRef;
    private String msg;
    private RefBean refBean;

    public static BizDomainRefResult success() {
        return new BizDomainRefResult();
    }

    public static BizDomainRefResult fail(RefBean refBean) {
        BizDomainRefResult r = new BizDomainRefResult();
        r.hasRef = true;
        r.refBean = refBean;
        r.msg = refBean == null ? null : refBean.toString();
        return r;
    }

    public boolean isHasRef() {
        return hasRef;
    }

    public void setHasRef(boolean hasRef) {
        this.hasRef = hasRef;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public RefBean getRefBean() {
        return refBean;
    }
}
