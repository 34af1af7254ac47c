package kd.epm.emr.business.cardtrace.query.request;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;

/**
 * 展开到 明细数据（叶子节点） 请求构建器
 *
 *
 *
 */
public class ExpandToDetailRequestBuilder extends AbstractCardTraceRequestBuilder {
	
	/**
	 * 构造函数
	 *
	 * @param ctx 数据取证 查询上下文
	 */
	public ExpandToDetailRequestBuilder(CardTraceQueryContext ctx) {
		// Overrides no hooks: only the target field expands, down to its stored descendants.
		super(ctx);
	}
}
