package kd.epm.emr.business.cardtrace.handler;

import java.util.Map;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;

/**
 * 事件处理器接口
 * 定义统一的事件处理契约，每个事件类型实现此接口
 *
 */
public interface CardTraceEventHandler {

    /**
     * 获取处理器支持的事件名称
     *
     * @return 事件名称（如：expandToDetail, expandAll等）
     */
    String getEventName();

    /**
     * 处理事件
     *
     * @param eventData   事件数据（JSON字符串）
     * @param baseContext 基础上下文
     * @return 事件处理结果
     */
    Map<String, Object> handle(String eventData, CardTraceQueryContext baseContext);
}
