/*
 * Picks the request builder for a query context by its query type string, with "expandToDetail"
 * and "queryListPage" sharing one builder. Each call returns a new builder, and an unknown type
 * raises IllegalArgumentException carrying the rejected type.
 */
package kd.epm.emr.business.cardtrace.query.request;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;

/**
 * 数据取证 请求构建器 工厂类
 *
 */
public final class CardTraceRequestBuilderFactory {
	private CardTraceRequestBuilderFactory() {
		// Utility class
	}
	
	/**
	 * 根据上下文获取请求构建器
	 *
	 * @param ctx 数据取证 查询上下文
	 * @return 对应类型的请求构建器
	 */
	public static CardTraceRequestBuilder getBuilder(CardTraceQueryContext ctx) {
		switch (ctx.getQueryType()) {
			
			case "expandToDetail":
			case "queryListPage":
				return new ExpandToDetailRequestBuilder(ctx);
			
			case "expandToChild":
				return new ExpandToChildRequestBuilder(ctx);
			
			case "loadTreeChildren":
				
				return new TreeChildrenRequestBuilder(ctx);
			
			case "expandAllDims":
				return new ExpandAllDimsRequestBuilder(ctx);
			
			case "expandAll":
				return new ExpandAllRequestBuilder(ctx);
			
			case "searchTree":
				return new SearchTreeRequestBuilder(ctx);
			
			case "queryDetail":
				return new QueryDetailRequestBuilder(ctx);
			
			// Unsupported types fail here instead of falling back to a default builder.
			default:
				throw new IllegalArgumentException(
					"CardTraceRequestBuilderFactory: unsupported queryType ["
						+ ctx.getQueryType() + "]");
		}
	}
}
