/*
 * Refuses deletion of a business domain while any exchange rate scheme of the same model still
 * refers to it. A single existence query that filters on both model and domain decides this.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainRefResult;
import kd.epm.epbs.business.model.bizmodel.domainref.IBizDomainDeleteRef;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class ExchangeRateBizDomainDeleteRef implements IBizDomainDeleteRef {
    @Override
    public BizDomainRefResult check(long id, long modelId) {
        boolean hasRef = QueryServiceHelper.exists("emr_exchangeratescheme", new QFilter[]{
                new QFilter("model", QCP.equals, modelId)
                , new QFilter("domain", QCP.equals, id)
        });
        if (hasRef) {
            // The failure carries only the domain id and no message, so the caller learns that the
            // domain is used but not which scheme uses it.
            return BizDomainRefResult.fail(new RefBean(id, null));
        }
        return BizDomainRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.EXCHANGERATE;
    }
}
