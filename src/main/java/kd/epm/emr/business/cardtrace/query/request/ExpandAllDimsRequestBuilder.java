package kd.epm.emr.business.cardtrace.query.request;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;

/**
 * 展开所有维度 请求构建器。
 *
 *
 * <p>该类用于构建请求以展开所有维度。主要功能包括：</p>
 * <ul>
 *     <li>继承自 AbstractCardTraceRequestBuilder，提供展开功能的基础。</li>
 *     <li>重写 isExpandAllDims 方法以启用展开所有维度的标志。</li>
 * </ul>
 */
public class ExpandAllDimsRequestBuilder extends AbstractCardTraceRequestBuilder {

    /**
     * 构造函数。
     * 初始化 CardTraceQueryContext 上下文。
     *
     * @param ctx 卡跟踪查询上下文，包含查询的必要参数。
     */
    public ExpandAllDimsRequestBuilder(CardTraceQueryContext ctx) {
        super(ctx);
    }

    /**
     * 判断是否展开所有维度。
     *
     * @return 始终返回 true，表示需要展开所有维度。
     */
    @Override
    public boolean isExpandAllDims() {
        // Expands every dimension field. Non-dimension fields still expand only when they are the
        // target field or under expandAll.
        return true;
    }
}
