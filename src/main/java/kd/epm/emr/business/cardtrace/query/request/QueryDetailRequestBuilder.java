/*
 * Builds the field list for a detail-data query: at most one dimension field, which is also added
 * to the grouping, plus the metric field named by the context. No precondition blocks the request,
 * because before() always returns true.
 */
package kd.epm.emr.business.cardtrace.query.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * 查询明细数据的请求构建器
 */
public class QueryDetailRequestBuilder extends AbstractCardTraceRequestBuilder {

    public QueryDetailRequestBuilder(CardTraceQueryContext ctx) {
        super(ctx);
    }

    /** 没有额外前置条件 */
    @Override
    protected boolean before() {
        return true;
    }

    /**
     * 构建查询明细数据的 select 字段列表
     * 包含第一个维度字段（若有）和度量字段
     * 将维度字段加入 groupJoiner 用于聚合
     *
     * @param ctx        查询上下文
     * @param bizModel   业务模型
     * @param groupJoiner 聚合字段拼接器
     * @return select 字段列表
     */
    @Override
    protected List<BizDataModelRequest.SelectField> buildSelects(CardTraceQueryContext ctx, BizModelBean bizModel, StringJoiner groupJoiner) {
        // The capacity of 2 matches the most this method adds: one dimension field and one metric
        // field.
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(2);
        if (!getDimFieldInfo().isEmpty()) {
            // Only the key of the first entry that the dimension map's iterator yields is used,
            // and any further dimension fields are left out of both the select and the grouping.
            // The field name also serves as its own alias.
            String field = getDimFieldInfo().entrySet().iterator().next().getKey();
            selects.add(new BizDataModelRequest.SelectField(field, field));
            groupJoiner.add(field);
        }
        // The metric field is added last and is added even when there is no dimension field, so
        // the returned list is never empty.
        selects.add(buildMetricSelectField(ctx.getMetricNum(), bizModel));
        return selects;
    }
}
