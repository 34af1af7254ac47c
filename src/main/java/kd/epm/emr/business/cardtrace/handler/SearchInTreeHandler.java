/*
 * Serves the "searchTree" event: it builds a search context from the request and the base context,
 * runs searchInTree on a new CardTraceQueryServiceImpl, and returns the DTO as a map with the
 * current time under "_t".
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.SearchInTreeResultDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;

/**
 * 树状卡片内搜索
 */
public class SearchInTreeHandler extends AbstractEventHandler {

    @Override
    public String getEventName() {
        return "searchTree";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        // Each event gets its own context and service instance, so the lazily cached values in the
        // service never carry over between requests.
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildSearchContext(params, baseContext);
        SearchInTreeResultDTO result = new CardTraceQueryServiceImpl(ctx).searchInTree();
        Map<String, Object> resultMap = dtoToMap(result);
        resultMap.put("_t", System.currentTimeMillis());
        return resultMap;
    }

}
