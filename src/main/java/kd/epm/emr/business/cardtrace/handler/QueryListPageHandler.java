/*
 * Serves the "queryListPage" event: it fetches a page of list-card rows through
 * CardTraceQueryServiceImpl and returns them as a map with the request's rowId and a millisecond
 * timestamp.
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.ListCardDataDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;

/**
 * 列表卡片分页查询
 */
public class QueryListPageHandler extends AbstractEventHandler {

    @Override
    public String getEventName() {
        return "queryListPage";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        String rowId = params.getString("rowId");
        // The expansion kind comes from the request's expandType rather than from this handler's
        // event name, so one handler can page any list expansion; a missing expandType passes null
        // to the builder.
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildListContext(params.getString("expandType"), params, baseContext);
        ListCardDataDTO<Map<String, Object>> result = new CardTraceQueryServiceImpl(ctx).queryListCard();
        Map<String, Object> resultMap = dtoToMap(result);
        resultMap.put("rowId", rowId);
        resultMap.put("_t", System.currentTimeMillis());
        return resultMap;
    }

}
