/*
 * Tells the business-domain dimension delete check whether a rule task still references the
 * domain. It looks up a rule task by dimension and reports a reference, with a localized message,
 * when that task's domain matches.
 */
package kd.epm.emr.business.template.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainRefResult;
import kd.epm.epbs.business.model.bizmodel.domainref.IBizDomainDimDeleteRef;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class RuleTaskBizDomainDimErRef implements IBizDomainDimDeleteRef {

    /**
     * Property path on the rule task record holding the referenced domain's id.
     */
    private static final String PROFIELD="domain.id";

    @Override
    public BizDomainRefResult check(long id, long dimensionId, long modelId) {
        BizDomainRefResult result=new BizDomainRefResult();
        //根据维度查规则任务
        DynamicObject one = RuleTaskHelper.getRefTaskDyn(dimensionId);
        // A reference counts only when a task exists and its domain id equals id. Otherwise the
        // result keeps its default values and modelId is not used.
        if(one!=null&&id==one.getLong(PROFIELD)){
            result.setHasRef(true);
            result.setMsg(ResManager.loadKDString("规则任务","RuleTaskBizDomainDimErRef_1","epm-emr-business", new Object[0]));
        }
        return result;
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.RULETASK;
    }
}
