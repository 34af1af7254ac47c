/*
 * Configures card-trace requests that expand a tree node's direct children, using one page sized
 * from the context's node offset.
 */
package kd.epm.emr.business.cardtrace.query.request;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.epbs.business.mservice.BizDataModelRequest;

/**
 * 树子节点展开请求构建器：
 * 展开时固定拉取 {@code nodeOffset + 100000} 条数据。
 */
public class TreeChildrenRequestBuilder extends AbstractCardTraceRequestBuilder {

    public TreeChildrenRequestBuilder(CardTraceQueryContext ctx) {
        super(ctx);
    }

    /** 直接子节点展开 */
    @Override
    public boolean isDirectChildExpand() {
        return true;
    }

    /** 分页大小：nodeOffset + 100000 条 */
    @Override
    protected BizDataModelRequest.Pager buildPager() {
        BizDataModelRequest.Pager pager = new BizDataModelRequest.Pager();
        // The page size grows with the offset. For example, an offset of 50 gives a page size of
        // 100050.
        pager.setPageSize(100000 + getCtx().getNodeOffset());
        return pager;
    }

}
