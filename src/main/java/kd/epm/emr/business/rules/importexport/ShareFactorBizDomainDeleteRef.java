/*
 * Checks whether a business domain can be deleted by testing whether any share factor entity of
 * the model points at it. If one exists, the check fails with a RefBean holding the domain id, and
 * otherwise it succeeds.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainRefResult;
import kd.epm.epbs.business.model.bizmodel.domainref.IBizDomainDeleteRef;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * 共享因素业务域删除引用检查
 */
public class ShareFactorBizDomainDeleteRef implements IBizDomainDeleteRef {
    @Override
    public BizDomainRefResult check(long id, long modelId) {
        // exists gives only a yes or no answer, so no factor number or name is available, and the
        // RefBean gets null as its second argument.
        boolean hasRef = QueryServiceHelper.exists("emr_sharefactor_entity", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("domain", "=", id) });
        if (hasRef) {
            return BizDomainRefResult.fail(new RefBean(id,null));
        }
        return BizDomainRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.SHAREFACTOR;
    }
}
