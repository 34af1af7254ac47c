// Stand-in for the host platform: a dimension with one of its members.
package kd.epm.epbs.business.model.bizmodel;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

public class DimMember {
    private final DimensionBean dimension;
    private final MemberBean memberBean;

    public DimMember(DimensionBean dimension, MemberBean memberBean) {
        this.dimension = dimension;
        this.memberBean = memberBean;
    }

    public DimensionBean getDimension() {
        return dimension;
    }

    public MemberBean getMemberBean() {
        return memberBean;
    }
}
