/*
 * Serves the "expandAllDims" event: it builds a list query context from the request and the base
 * context, runs a list-card query on a new CardTraceQueryServiceImpl, and returns the DTO as a map
 * with the caller's rowId and a millisecond timestamp added.
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.ListCardDataDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;

/**
 * 列表卡片扩展 - 全部分析维展开
 */
public class ExpandToAllDimDetailsHandler extends AbstractEventHandler {

    @Override
    public String getEventName() {
        return "expandAllDims";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        String rowId = params.getString("rowId");
        // The list expansion kind is fixed to this handler's own event name, whereas
        // QueryListPageHandler takes it from the request's expandType.
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildListContext(getEventName(), params, baseContext);
        ListCardDataDTO<Map<String, Object>> result = new CardTraceQueryServiceImpl(ctx).queryListCard();
        Map<String, Object> resultMap = dtoToMap(result);
        resultMap.put("rowId", rowId);
        resultMap.put("_t", System.currentTimeMillis());
        return resultMap;
    }

}
