/*
 * Blocks deletion of a business domain when any articulation check rule of the same model stores
 * it as its business model. The failure carries a localized message against the domain id.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainRefResult;
import kd.epm.epbs.business.model.bizmodel.domainref.IBizDomainDeleteRef;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class ArticulationCheckBizDomainDeleteRef implements IBizDomainDeleteRef {

    @Override
    public BizDomainRefResult check(long id, long modelId) {
        // exists only tests for a matching row, so no rule data is loaded.
        boolean hasRef = QueryServiceHelper.exists("emr_artcheck", new QFilter[]{
                new QFilter("model", "=", modelId),
                new QFilter("businessmodel", "=", id)
        });

        if (hasRef){
            return BizDomainRefResult.fail(new RefBean(id,
                            ResManager.loadKDString("当前业务模型被勾稽规则引用","ArticulationCheckBizDomainDeleteRef_0",
                                    "epm-emr-business", new Object[0])));
        }

        return BizDomainRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.ARTCHECK;
    }
}
