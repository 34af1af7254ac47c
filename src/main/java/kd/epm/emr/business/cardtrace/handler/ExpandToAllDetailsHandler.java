/*
 * Answers the expandAll event. It builds a list context from the request params and the base
 * context, runs queryListCard through CardTraceQueryServiceImpl, converts the list-card DTO into a
 * map, and adds the request's rowId and a timestamp. Failures are handled by the base class, which
 * reports them under "listCardData".
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.ListCardDataDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;

/**
 * 展开到明细所有数据事件处理器
 * 处理expandAll事件
 *
 */
public class ExpandToAllDetailsHandler extends AbstractEventHandler {

    @Override
    public String getEventName() {
        return "expandAll";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        String rowId = params.getString("rowId");

        // The list context is built with this handler's own event name.
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildListContext(getEventName(), params, baseContext);

        ListCardDataDTO<Map<String, Object>> result = new CardTraceQueryServiceImpl(ctx).queryListCard();
        Map<String, Object> resultMap = dtoToMap(result);
        resultMap.put("rowId", rowId);
        resultMap.put("_t", System.currentTimeMillis());

        return resultMap;
    }
}
