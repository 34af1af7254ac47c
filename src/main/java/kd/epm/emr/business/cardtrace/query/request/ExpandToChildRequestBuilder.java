package kd.epm.emr.business.cardtrace.query.request;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.epbs.business.mservice.BizDataModelRequest;

/**
 * 节点展开子级 请求构建器
 *
 * 
 */
public class ExpandToChildRequestBuilder extends AbstractCardTraceRequestBuilder {
	
	/**
	 * 构造函数
	 *
	 * @param ctx for CardTraceQueryContext context for the query
	 */
	public ExpandToChildRequestBuilder(CardTraceQueryContext ctx) {
		super(ctx);
	}
	
	/**
	 * 构建分页信息
	 *
	 * @return Pager instance with default settings
	 */
	@Override
	protected BizDataModelRequest.Pager buildPager() {
		// Uses the default pager, so the context's page size and index are ignored.
		return new BizDataModelRequest.Pager();
	}
	
	/**
	 * 判断是否直接展开子节点
	 *
	 * @return true，表示展开直接子节点
	 */
	@Override
	public boolean isDirectChildExpand() {
		// Children are the member's immediate children, without the stored-only and column-filter
		// checks.
		return true;
	}
	
	/**
	 * 判断是否包含自身
	 *
	 * @return true，表示包含自身
	 */
	@Override
	public boolean isSelfIncluded() {
		// The expanded member is listed along with its children.
		return true;
	}
}
