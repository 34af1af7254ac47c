/*
 * Checks whether member ids are referenced by templates of the kind the subclass supplies. After
 * dropping null ids, it queries the member quotes for those members and resolves their template
 * ids to number and name. It then returns a failure listing each distinct member-and-template
 * pair. With no usable ids or no quotes, it returns success.
 */
package kd.epm.emr.business.template.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

public abstract class TemplateMemberRef<T extends TemplateInfo> implements IMemberRef, ITemplateMemberRef<T> {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        // 模板维度成员引用
        List<Long> memIds = memberIds.stream()
                .filter(e -> IDUtils.isNotNull(e)).collect(Collectors.toList());
        // IDUtils.isNotNull filters the ids, so a list that holds only null ids skips the query
        // and succeeds.
        if (CollectionUtils.isNotEmpty(memIds)) {
            T template = getTemplateInfo();
            // 查询引用这些成员的模板
            List<TemplateMemberQuote> quotes = getMemberQuoteService()
                    .queryTemplateMemberQuoteByMember(template.getMemberQuoteEntityNumber(), memIds, null);
            if (CollectionUtils.isNotEmpty(quotes)) {
                // 获取模板编码和名称
                Map<Long, Tuple<String, String>> templateMap = getTemplateService().getTemplateNumberName(template.getDataEntityNumber(), quotes.stream().map(e -> e.getTemplateId()).collect(Collectors.toSet()));
                // Collects one entry per distinct member and template pair, in the order the
                // quotes were returned.
                List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
                // Holds the member_template keys already seen, so that several quote rows for the
                // same pair yield one entry.
                Set<String> uniqueSet = Sets.newHashSetWithExpectedSize(16);
                for (TemplateMemberQuote quote : quotes) {
                    // For example, member 101 quoted twice in template 7 gives the key "101_7"
                    // both times, and the second quote is dropped.
                    String ukey = String.join("_", IDUtils.toString(quote.getMemberId()), IDUtils.toString(quote.getTemplateId()));
                    Tuple<String, String> tpl = templateMap.get(quote.getTemplateId());
                    // The key is recorded before the null check runs, so a quote whose template
                    // has no number and name is skipped without adding an entry.
                    if (uniqueSet.add(ukey) && null != tpl) {
                        hasRefList.add(new RefBean(quote.getMemberId(), tpl.item1, tpl.item2));
                    }
                }
                // Fails whenever quotes exist, even if every one was filtered out and hasRefList
                // is empty.
                return MemberRefResult.fail(hasRefList);
            }
        }
        return MemberRefResult.success();
    }
    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.TEMPLATE;
    }
}
