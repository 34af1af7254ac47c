/*
 * Serves the "loadTreeChildren" event: it builds a tree-children context from the request and the
 * base context, runs queryTreeChildren on a new CardTraceQueryServiceImpl, and returns the DTO as
 * a map stamped with the current time under "_t".
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.GetTreeChildrenResultDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;

/**
 * 获取树子孙节点
 */
public class GetTreeChildrenHandler extends AbstractEventHandler {

    @Override
    public String getEventName() {
        return "loadTreeChildren";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        // Unlike the list expansion handlers, no rowId is echoed back, so the response holds only
        // the DTO fields and the timestamp.
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildTreeChildrenContext(params, baseContext);
        GetTreeChildrenResultDTO result = new CardTraceQueryServiceImpl(ctx).queryTreeChildren();
        Map<String, Object> resultMap = dtoToMap(result);
        resultMap.put("_t", System.currentTimeMillis());
        return resultMap;
    }

}
