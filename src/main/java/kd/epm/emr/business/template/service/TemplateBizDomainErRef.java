/*
 * Checks whether any emr_templateentity row of the given model has its businessdomain set to the
 * given id. If one does, the result is marked as referenced and carries a localized message saying
 * that templates use it.
 */
package kd.epm.emr.business.template.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainRefResult;
import kd.epm.epbs.business.model.bizmodel.domainref.IBizDomainDeleteRef;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class TemplateBizDomainErRef implements IBizDomainDeleteRef {

    @Override
    public BizDomainRefResult check(long id, long modelId) {
        BizDomainRefResult refResult = new BizDomainRefResult();
        // Only existence is tested, so a single referencing template is enough to block the
        // delete, and no template details are collected.
        boolean hasRef = QueryServiceHelper.exists("emr_templateentity", new QFilter[]{
                new QFilter("model", QCP.equals, modelId),
                new QFilter("businessdomain",QCP.equals,id)});
        if (hasRef) {
            refResult.setHasRef(true);
            refResult.setMsg(ResManager.loadKDString("该业务模型已被模板引用。", "TemplateBizDomainErRef_1", "epm-emr-business", new Object[0]));
        }
        return refResult;
    }
    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.TEMPLATE;
    }

}
