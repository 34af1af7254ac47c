/*
 * Narrows a card-trace query to the target-dimension members whose name or number contains the
 * user's keyword. buildQFilters first requires both a target field and a keyword. It then collects
 * matching member numbers by walking every child of the member resolved from the dimension info,
 * and appends an "in" filter on the target field to the inherited filters. When the check fails or
 * nothing matches, the result is an empty filter list, not the inherited filters.
 */
package kd.epm.emr.business.cardtrace.query.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.cardtrace.CardTraceInitDataBuilder;
import kd.epm.emr.business.cardtrace.dto.DimensionInfoDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 树搜索的请求构建器（关键字搜索）：
 * 当用户通过关键字搜索目标维度成员时，构建一个 in 过滤请求，
 * 只查询名称或编码包含关键字的成员对应的数据。
 */
public class SearchTreeRequestBuilder extends AbstractCardTraceRequestBuilder {

    public SearchTreeRequestBuilder(CardTraceQueryContext ctx) {
        super(ctx);
    }

    /** 树搜索模式 */
    @Override
    public boolean isSearchTree() {
        return true;
    }

    /**
     * 前置条件检查：
     * 上下文中设定了目标字段（targetFieldNum）且关键字（keyword）不为空
     */
    @Override
    protected boolean before() {
        return StringUtils.isNotBlank(getTargetFieldNum()) && StringUtils.isNotBlank(getCtx().getKeyword());
    }

    /**
     * 在父类 QFilter 基础上，叠加关键字匹配成员的 in 过滤条件
     * 使查询结果只包含名称/编码中含有关键字的成员
     *
     * @return QFilter 列表；前置条件不满足或没有匹配成员时返回空列表
     */
    @Override
    protected List<QFilter> buildQFilters() {
        if (!before()) {
            return Collections.emptyList();
        }
        Set<String> matchedNums = findMatchedMemberNums();
        // An empty match set returns no filters at all, so an "in" filter with an empty set is
        // never built.
        if (CollectionUtils.isEmpty(matchedNums)) {
            return Collections.emptyList();
        }
        // Copying the inherited filters into a new ArrayList lets the keyword filter be appended
        // even if the inherited list cannot be modified.
        List<QFilter> filters = new ArrayList<>(super.buildQFilters());
        filters.add(new QFilter(getTargetFieldNum(), "in", matchedNums));
        return filters;
    }

    /**
     * 在目标维度成员树中遍历，返回所有名称或编码包含关键字的成员编号
     *
     * @return 匹配成员编号集合
     */
    private Set<String> findMatchedMemberNums() {
        Set<String> nums = new HashSet<>(16);
        String keyword = getCtx().getKeyword();
        DimensionInfoDTO infoDTO = CardTraceInitDataBuilder.getDimensionInfoDTO(getCtx().getBizModel(), getCtx().getDataLocatorDTO(), getTargetFieldNum());
        // If either lookup returns null, the search ends with an empty set, which in turn makes
        // buildQFilters return no filters.
        if (infoDTO == null) {
            return nums;
        }
        IBizModelDim tarDim = CardTraceInitDataBuilder.getTargetDim(getCtx().getBizModel(), getTargetFieldNum());
        if (tarDim == null) {
            return nums;
        }
        // The starting member is looked up by the dimension's number together with the id from the
        // located dimension info.
        MemberBean memberBean = getMemberBeanById(tarDim.getDimensionBean().getNumber(), infoDTO.getId());
        if (memberBean != null) {
            memberBean.getAllChildren().forEach(mb -> {
                // Matching is a case-sensitive substring test on name or number, with nulls
                // skipped. For example, keyword "A1" matches number "A100" but not "a100". A
                // member that matches on both name and number is stored once, because the result
                // is a set.
                if ((mb.getNameString() != null && mb.getNameString().contains(keyword)) ||
                        (mb.getNumber() != null && mb.getNumber().contains(keyword))) {
                    nums.add(mb.getNumber());
                }
            });
        }
        return nums;
    }
}
