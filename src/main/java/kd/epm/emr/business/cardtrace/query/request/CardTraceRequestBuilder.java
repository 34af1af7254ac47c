package kd.epm.emr.business.cardtrace.query.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.cardtrace.dto.DataLocatorDTO;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;

/**
 * 数据取证 请求构建器接口
 *
 */
public interface CardTraceRequestBuilder {

    /**
     * 构建数据模型查询请求
     *
     * @return EmrModelRequest
     */
    EmrModelRequest buildEmrModelRequest();

    /**
     * 获取维度字段到汇总标题的映射
     */
    Map<String, String> getSumTitleFieldMap();

    /**
     * 获取需要分组的选择字段列表
     */
    List<String> getSelectFields();

    /**
     * 判断是否需要条件汇总
     */
    boolean hasCondSumLogic();

    /**
     * 获取维度字段属性
     */
    Map<String, String> getDimFieldInfo();

    /**
     * 获取账期视图ID
     */
    Long getPeriodViewId();

    /**
     * 获取当前的定位数据
     */
    DataLocatorDTO getCurrentDataLocator();

    /**
     * 获取条件汇总维度字段集合
     */
    Set<String> getSumFields();
}
