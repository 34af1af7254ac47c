/*
 * Builds a business-model delete check for one template kind that a subclass supplies. It queries
 * member quotes of type BIZMODEL or FIELD for the business model id, resolves the distinct
 * template ids to number and name through the template service, and fails with one reference entry
 * per resolved template. With no quotes, the check succeeds.
 */
package kd.epm.emr.business.template.service;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.epbs.business.model.bizmodel.ref.BizModelRefResult;
import kd.epm.epbs.business.model.bizmodel.ref.IBizModelDeleteRef;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public abstract class TemplateBizModelRef<T extends TemplateInfo> implements IBizModelDeleteRef, ITemplateMemberRef<T> {
    @Override
    public BizModelRefResult check(long id, long modelId) {
        //查看是否引用
        List<TemplateMemberQuote> quotes = getMemberQuoteService()
                .queryTemplateMemberQuoteByBizModel(getTemplateInfo().getMemberQuoteEntityNumber(),
                        Lists.newArrayList(id),
                        Lists.newArrayList(QuoteTypeEnum.BIZMODEL.getValue(), QuoteTypeEnum.FIELD.getValue()));
        // An empty or null quote list means nothing references the business model, so the delete
        // is allowed.
        if (CollectionUtils.isNotEmpty(quotes)) {
            List<RefBean> refList = Lists.newArrayList();
            Map<Long, Tuple<String, String>> templateMap = getTemplateService()
                    .getTemplateNumberName(getTemplateInfo().getDataEntityNumber(),
                            quotes.stream().map(e -> e.getTemplateId()).collect(Collectors.toSet()));
            // Only templates found in templateMap produce entries, so if none resolve, the result
            // still fails but with an empty list. Each RefBean carries the business-model id with
            // the template number and name.
            templateMap.values().forEach(e -> {
                refList.add(new RefBean(id, e.item1, e.item2));
            });
            return BizModelRefResult.fail(refList);
        }
        return BizModelRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.TEMPLATE;
    }
}
