/*
 * Answers whether a business-model field is referenced by template member quotes. It delegates to
 * the member quote service against emr_tplmemberquote, limited to the quote use types returned by
 * getQuoteUseTypeValues(false).
 */
package kd.epm.emr.business.template.service;

import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.epbs.business.model.bizmodel.er.IBizModelErMemberRef;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class TemplateBizModelErRef implements IBizModelErMemberRef {
    @Override
    public Boolean check(long modelId, long bizModel, long filedId, boolean checkRangeRef) {
        return getMemberQuoteService().checkFieldHasRefTemplate(modelId, "emr_tplmemberquote",
                bizModel, filedId, QuoteUseTypeEnum.getQuoteUseTypeValues( false));
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.TEMPLATE;
    }

    /**
     * Looked up on every call to check rather than held in a field.
     */
    public ITemplateMemberQuoteService getMemberQuoteService() {
        return TemplateMemberQuoteServiceImpl.getInstance();
    }
}
