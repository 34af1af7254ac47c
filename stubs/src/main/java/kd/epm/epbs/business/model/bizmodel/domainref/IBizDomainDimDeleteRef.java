// Stand-in for the host platform: a check whether business data refers to a dimension of a business domain about to be removed.
package kd.epm.epbs.business.model.bizmodel.domainref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public interface IBizDomainDimDeleteRef {
    BizDomainRefResult check(long id, long dimensionId, long modelId);

    RefBizTypeEnum getRefBizType();
}
