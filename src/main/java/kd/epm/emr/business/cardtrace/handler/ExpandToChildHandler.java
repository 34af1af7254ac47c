/*
 * Serves the "expandToChild" event: it builds a tree context from the request and the base
 * context, runs a tree-list-card query on a new CardTraceQueryServiceImpl, and returns the DTO as
 * a map.
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.TreeListCardDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;

/**
 * 扩展到子级
 */
public class ExpandToChildHandler extends AbstractEventHandler {

    @Override
    public String getEventName() {
        return "expandToChild";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildTreeContext(params, baseContext);
        TreeListCardDTO result = new CardTraceQueryServiceImpl(ctx).queryTreeListCard();
        Map<String, Object> resultMap = dtoToMap(result);
        // This is put after dtoToMap, so a "_t" key coming from the DTO would be replaced by the
        // current time in milliseconds.
        resultMap.put("_t", System.currentTimeMillis());
        return resultMap;
    }

}
