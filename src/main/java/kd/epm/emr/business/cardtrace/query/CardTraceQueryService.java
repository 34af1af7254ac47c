/*
 * Declares the card-trace queries behind the event handlers: list cards, tree-list cards, tree
 * children, in-tree search and single-cell trace detail, plus a trace-info lookup for a batch of
 * rows.
 */
package kd.epm.emr.business.cardtrace.query;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.emr.business.cardtrace.dto.GetTreeChildrenResultDTO;
import kd.epm.emr.business.cardtrace.dto.ListCardDataDTO;
import kd.epm.emr.business.cardtrace.dto.SearchInTreeResultDTO;
import kd.epm.emr.business.cardtrace.dto.TraceDetailResultDTO;
import kd.epm.emr.business.cardtrace.dto.TreeListCardDTO;
import kd.epm.epbs.business.datatrace.model.TraceInfo;

/**
 * 数据查询接口类，定义数据查询的核心方法，属性由实现类、抽象类维护即可
 */
public interface CardTraceQueryService {

    /**
     * 查询列表卡片数据
     */
    ListCardDataDTO<Map<String, Object>> queryListCard();

    /**
     * 查询树状列表卡片数据
     */
    TreeListCardDTO queryTreeListCard();


    /**
     * 获取树子孙节点
     */
    GetTreeChildrenResultDTO queryTreeChildren();

    /**
     * 树卡片内搜索
     */
    SearchInTreeResultDTO searchInTree();

    /**
     * 查询单个单元格的追溯详情
     */
    TraceDetailResultDTO getTraceDetail();


    /**
     * The base class calls this once per node batch with every fetched row, and passes the
     * resulting map, keyed by Long, to CardTraceResultConverter.getGenType.
     */
    Map<Long, TraceInfo> getTraceInfoMap(List<Row> rows, boolean hasCondSumLogic);
}
