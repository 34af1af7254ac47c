/*
 * Reports whether templates still reference a dimension of a business model, by testing for any
 * emr_tplmemberquote row that matches the model, business model and dimension. If such a row
 * exists, the result is flagged as referenced and gets a localized message.
 */
package kd.epm.emr.business.template.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainRefResult;
import kd.epm.epbs.business.model.bizmodel.domainref.IBizDomainDimDeleteRef;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class TemplateBizDomainDimErRef implements IBizDomainDimDeleteRef{

    @Override
    public BizDomainRefResult check(long id, long dimensionId, long modelId) {
        BizDomainRefResult refResult = new BizDomainRefResult();
        // The three filters are combined, so a row counts only when model, bizmodel (matched
        // against id) and dimension all match.
        boolean hasRef = QueryServiceHelper.exists("emr_tplmemberquote", new QFilter[]{
                new QFilter("model", QCP.equals, modelId),
                new QFilter("bizmodel",QCP.equals,id),
                new QFilter("dimension",QCP.equals,dimensionId)});
        // With no matching row, the result is returned in its freshly constructed state.
        if (hasRef) {
            refResult.setHasRef(true);
            refResult.setMsg(ResManager.loadKDString("模板/报表", "TemplateBizDomainErRef_2", "epm-emr-business", new Object[0]));
        }
        return refResult;
    }
    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.TEMPLATE;
    }
}
