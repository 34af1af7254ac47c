/*
 * Serves the "expandToDetail" event with the same flow as the all-dimension expansion: a list
 * context from the request, a list-card query on a new CardTraceQueryServiceImpl, then the DTO as
 * a map carrying the request's rowId and a timestamp.
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.ListCardDataDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;

/**
 * 扩展到明细
 */
public class ExpandToDetailHandler extends AbstractEventHandler {

    @Override
    public String getEventName() {
        return "expandToDetail";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        // The rowId is taken from the raw request and echoed back unchanged; fastjson returns null
        // when the key is absent, and that null is still put into the result.
        String rowId = params.getString("rowId");
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildListContext(getEventName(), params, baseContext);
        ListCardDataDTO<Map<String, Object>> result = new CardTraceQueryServiceImpl(ctx).queryListCard();
        Map<String, Object> resultMap = dtoToMap(result);
        resultMap.put("rowId", rowId);
        resultMap.put("_t", System.currentTimeMillis());
        return resultMap;
    }

}
