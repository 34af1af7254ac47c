// Stand-in for the host platform: a check whether business data refers to a business model about to be deleted.
package kd.epm.epbs.business.model.bizmodel.ref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public interface IBizModelDeleteRef {
    BizModelRefResult check(long id, long modelId);

    RefBizTypeEnum getRefBizType();
}
