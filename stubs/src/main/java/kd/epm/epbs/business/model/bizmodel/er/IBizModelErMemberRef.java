// Stand-in for the host platform: a check whether business data refers to a field of a business model.
package kd.epm.epbs.business.model.bizmodel.er;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public interface IBizModelErMemberRef {
    Boolean check(long modelId, long bizModel, long fieldId, boolean checkRangeRef);

    RefBizTypeEnum getRefBizType();
}
