// Stand-in for the host platform: a check whether business data refers to a business domain about to be deleted.
package kd.epm.epbs.business.model.bizmodel.domainref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public interface IBizDomainDeleteRef {
    BizDomainRefResult check(long id, long modelId);

    RefBizTypeEnum getRefBizType();
}
