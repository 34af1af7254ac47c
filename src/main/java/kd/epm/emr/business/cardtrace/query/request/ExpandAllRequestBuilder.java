package kd.epm.emr.business.cardtrace.query.request;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;

/**
 * 展开所有 
 *
 *
 *
 */
public class ExpandAllRequestBuilder extends AbstractCardTraceRequestBuilder {

	/**
	 * 构造函数
	 *
	 * @param ctx 卡片跟踪查询上下文
	 */
	public ExpandAllRequestBuilder(CardTraceQueryContext ctx) {
		super(ctx);
	}
	
	/**
	 * 是否展开所有项
	 *
	 * @return true 表示需要展开所有项
	 */
	@Override
	public boolean isExpandAll() {
		// Every field counts as expanded, dimension or not, and filters are always built.
		return true;
	}
}
