/*
 * Gives every card-trace event handler one shared flow: handle logs the incoming event, parses its
 * JSON string into a JSONObject, passes that with the base context to the subclass's doHandle,
 * then logs and returns the resulting map. Any exception thrown while parsing or handling is
 * caught, logged with the event name and returned as a map with "event" and "error" keys. handle
 * is final, so subclasses change behaviour only through getEventName, doHandle and the protected
 * helpers.
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.util.CardTraceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

/**
 * 事件处理器抽象基类
 * 提供公共的错误处理框架和通用方法
 *
 */
public abstract class AbstractEventHandler implements CardTraceEventHandler {

    /**
     * Protected and static, so one logger is shared by the base flow and every subclass;
     * DetailHandler uses it to log date formatting failures.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, AbstractEventHandler.class);

    /**
     * 统一的事件处理流程
     * 异常捕获、日志和结果封装
     *
     * @param eventData   事件数据
     * @param baseContext 基础上下文
     * @return 事件处理结果
     */
    @Override
    public final Map<String, Object> handle(String eventData, CardTraceQueryContext baseContext) {
        // The name is read once so that the entry log, the error log and the error response all
        // use the same value.
        String eventName = getEventName();
        logger.info("CardTrace--> AbstractEventHandler.handle eventName = " + eventName + ", eventData = " + eventData);

        // The try block also covers parseParams, so malformed eventData becomes an error map for
        // the caller rather than a thrown exception.
        try {
            // 解析参数
            JSONObject params = parseParams(eventData);

            // 执行具体的处理逻辑（由子类实现）
            Map<String, Object> result = doHandle(params, baseContext);

            logger.info("CardTrace--> AbstractEventHandler.handle result = " + result);
            return result;

        } catch (Exception ex) {
            logger.error("CardTrace--> AbstractEventHandler.handle eventName = " + eventName, ex);
            // The message comes straight from the exception; if the exception has no message, the
            // "error" entry holds null.
            return buildErrorResponse(eventName, ex.getMessage());
        }
    }

    /**
     * 具体的处理逻辑，由子类实现
     *
     * @param params      参数JSON对象
     * @param baseContext 基础上下文
     * @return 处理结果Map
     */
    protected abstract Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext);

    /**
     * 解析参数
     *
     * @param eventData 事件数据字符串
     * @return 参数JSON对象
     */
    protected JSONObject parseParams(String eventData) {
        // A null or empty string yields an empty object, so doHandle never receives null; a lookup
        // such as params.getString("rowId") then returns null instead of failing.
        if (eventData == null || eventData.isEmpty()) {
            return new JSONObject();
        }
        return JSONObject.parseObject(eventData);
    }

    /**
     * 构建错误响应
     *
     * @param eventName    事件名称
     * @param errorMessage 错误消息
     * @return 标准化的错误响应
     */
    protected Map<String, Object> buildErrorResponse(String eventName, String errorMessage) {
        Map<String, Object> errorData = new HashMap<>();
        // The "event" value is the mapped result-event name rather than the invoked name, for
        // example "queryDetail" is reported as "detailData".
        errorData.put("event", getErrorResultEvent(eventName));
        errorData.put("error", errorMessage);
        return errorData;
    }

    /**
     * 获取错误结果的事件名称
     *
     * @param invokeEventName 调用事件名称
     * @return 错误结果事件名称
     */
    private String getErrorResultEvent(String invokeEventName) {
        // The four list-style events share "listCardData", and each tree or detail event has its
        // own name; any other name gets "Result" appended, so "foo" becomes "fooResult".
        if ("expandToDetail".equals(invokeEventName) || "expandAllDims".equals(invokeEventName) ||
                "expandAll".equals(invokeEventName) || "queryListPage".equals(invokeEventName)) {
            return "listCardData";
        } else if ("expandToChild".equals(invokeEventName)) {
            return "treeCardData";
        } else if ("loadTreeChildren".equals(invokeEventName)) {
            return "treeChildrenData";
        } else if ("searchTree".equals(invokeEventName)) {
            return "treeSearchResult";
        } else if ("queryDetail".equals(invokeEventName)) {
            return "detailData";
        }
        return invokeEventName + "Result";
    }

    /**
     * 对象转Map
     *
     * @param dto DTO对象
     * @return Map表示
     */
    protected Map<String, Object> dtoToMap(Object dto) {
        // Delegates to CardTraceHelper so that subclasses convert result DTOs the same way.
        return CardTraceHelper.dtoToMap(dto);
    }

}
