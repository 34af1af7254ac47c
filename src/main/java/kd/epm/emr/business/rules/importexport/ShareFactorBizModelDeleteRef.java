/*
 * Checks whether a business model can be deleted by querying the model's share factor entities
 * that point at it. Each such factor becomes a RefBean holding the business model id together with
 * the factor's number and name, and the check fails with that list. No factors gives success.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.ref.BizModelRefResult;
import kd.epm.epbs.business.model.bizmodel.ref.IBizModelDeleteRef;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 共享因素业务模型删除检查
 */
public class ShareFactorBizModelDeleteRef  implements IBizModelDeleteRef {
    @Override
    public BizModelRefResult check(long id, long modelId) {
        // Both conditions apply, so factors of other models that use the same business model id
        // are not counted.
        DynamicObjectCollection factors = QueryServiceHelper.query("emr_sharefactor_entity", "number,name", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("bizmodel", "=", id) });
        if (CollectionUtils.isNotEmpty(factors)) {
            // Every bean carries the business model id, not the factor id, so the beans differ
            // only by number and name.
            List<RefBean> refBeans = factors.stream().map(factor -> new RefBean(id, factor.getString("number"), factor.getString("name"))).collect(Collectors.toList());
            return BizModelRefResult.fail(refBeans);
        }
        return BizModelRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.SHAREFACTOR;
    }
}
