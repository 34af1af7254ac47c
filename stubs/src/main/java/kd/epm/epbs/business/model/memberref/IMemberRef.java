// Stand-in for the host platform: a check whether business data refers to members (or property values) of a dimension.
package kd.epm.epbs.business.model.memberref;

import java.util.List;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public interface IMemberRef {
    MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue);

    RefBizTypeEnum getMemberRefBizType();
}
