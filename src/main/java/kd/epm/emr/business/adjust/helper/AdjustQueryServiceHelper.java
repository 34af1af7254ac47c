/*
 * Queries adjustment documents (emr_rptadjust) and their detail entries, and splits document ids
 * into batches. batchHandlerAdjustDataList first groups ids by business model through
 * batchQueryAdjustBelongBizModel. When forced, it then packs them into batches capped by a
 * document count and by an entry count read from each model's entry table. loadAdjustDataBeans
 * loads heads and then entries chunk by chunk through loadByStrategy and hangs each entry on its
 * head, while loadByStrategy picks a loader by type and turns a missing loader or a failure into
 * an empty list.
 */
package kd.epm.emr.business.adjust.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.factory.LoadStrategyFactory;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.model.row.ILoadStrategy;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * The two public keys name the entries of the params map read by batchHandlerAdjustDataList;
 * absent keys fall back to 500 documents and 5000 entries per batch.
 */
public class AdjustQueryServiceHelper {
    //申请单每批次数量
    public static final String ADJUSTCOUNTLIMIT_KEY = "ADJUSTCOUNTLIMIT_KEY";

    //单批查询条目数
    public static final String ENTRYCOUNTLIMIT_KEY = "ENTRYCOUNTLIMIT_KEY";

    //申请单默认每批大小
    private static final Integer DEFAULTADJUSTLIMIT = 500;
    //条目默认每批大小
    private static final Integer DEFAULTENTRYLIMIT  = 5000;

    /**
     * 根据ids查询其所属业务模型并批量处理
     * @param forceBatch 来源是否需要强制批量
     *
     * @return  key：业务模型id，value：分批后的ids
     */
    public static Map<Long, List<List<Long>>> batchHandlerAdjustDataList(long modelId,
                                                                         List<Long> pkids,
                                                                         boolean forceBatch,
                                                                         Map<String,Integer> params){
        // Keyed by business model id; each value is a list of id batches for that model.
        Map<Long, List<List<Long>>> result = new HashMap<>(4);
        if(CollectionUtils.isEmpty(pkids)){
            return result;
        }
        List<Long> tempGroupList = new ArrayList<>();
        // The group list and entry counter live outside the lambdas because lambdas need
        // effectively final holders; they are reset after each business model.
        AtomicInteger tempGroupEntrySize = new AtomicInteger();
        Map<Long, Set<Long>> adjustBizModelMap = batchQueryAdjustBelongBizModel(modelId, pkids);
        adjustBizModelMap.forEach((dataModelId,pkIdList) ->{
            List<List<Long>> bizList = result.computeIfAbsent(dataModelId, key -> Lists.newArrayList());
            if(forceBatch){
                // Counts the entries per document in this model's entry table; the in-list is the
                // whole deduplicated pkids list, and only documents that have entry rows come
                // back.
                String sql = String.format("SELECT fadjustid,count(fadjustid) as count from %s where fadjustid in (%s) group by fadjustid"
                        ,AdjustDDLServiceHelper.queryEntryTable(modelId,dataModelId)
                        ,String.join(",",pkids.stream().distinct().map(Object::toString).toArray(String[]::new)));
                try( DataSet ds = DB.queryDataSet("batchHandlerAdjustDataList", AppDBRouteEnum.EMR.getDbRoute(), sql)){
                    final int adjustIndex = ds.getRowMeta().getFieldIndex("fadjustid");
                    final int countIndex = ds.getRowMeta().getFieldIndex("count");
                    ds.forEachRemaining(p ->{
                        // With the default limits, a group holding documents totalling 4800
                        // entries is closed before a document with 300 entries is added, since
                        // 4800 + 300 > 5000. The non-empty check lets a single document above the
                        // entry limit form its own group instead of emitting an empty batch, and a
                        // group also closes once it holds exactly the document limit.
                        int entrySize = p.getInteger(countIndex);
                        //如果条数超过限制，或者当前组申请单条目数量+新增条目数量 总数超过设定的值，则加入结果集
                        if(tempGroupList.size() == params.getOrDefault(ADJUSTCOUNTLIMIT_KEY, DEFAULTADJUSTLIMIT) ||
                                (!tempGroupList.isEmpty() && tempGroupEntrySize.get() + entrySize > params.getOrDefault(ENTRYCOUNTLIMIT_KEY, DEFAULTENTRYLIMIT))){
                            bizList.add(new ArrayList<>(tempGroupList));
                            tempGroupList.clear();
                            tempGroupEntrySize.set(0);
                        }
                        tempGroupList.add(p.getLong(adjustIndex));
                        // Removing processed ids leaves in pkIdList only this model's documents
                        // that have no entry rows.
                        pkIdList.remove(p.getLong(adjustIndex));
                        tempGroupEntrySize.addAndGet(entrySize);
                    });
                    // Documents without entries join the final group regardless of either limit.
                    tempGroupList.addAll(pkIdList);
                    if(!tempGroupList.isEmpty()){
                        bizList.add(new ArrayList<>(tempGroupList));
                        tempGroupList.clear();
                    }
                    tempGroupEntrySize.set(0);
                }
            } else {
                // Without forced batching, all of a model's ids form a single batch.
                if(bizList.isEmpty()){
                    bizList.add(new ArrayList<>(pkIdList));
                } else {
                    bizList.get(0).addAll(pkIdList);
                }
            }
        });
        return result;
    }

    public static Map<Long, AdjustDataBean<IDynamicRow>> loadAdjustDataBeans(AdjustOperQueryParam queryParam,
                                                                             List<Long> pkIds){
        Map<Long, AdjustDataBean<IDynamicRow>> queryResultMap = new HashMap<>(pkIds.size());
        // Ids are handled in chunks of PlatUtil.getBatchQuerySize(); within a chunk heads must
        // load first, because entries find their bean through queryResultMap.
        BatchProcessHelper.batchConsume(pkIds, PlatUtil.getBatchQuerySize(), childList -> {
            //查询申请单
            loadByStrategy(queryParam.getAdjustLoadType()
                    ,"emr_rptadjust"
                    ,queryParam.getHeadProperty()
                    ,new QFilter("id", QCP.in,childList).toArray()
                    ,null)
                    .forEach(head -> queryResultMap.put(head.getLong("id"), new AdjustDataBean<>(head, null)));
            loadByStrategy(queryParam.getEntryLoadType()
                    ,AdjustDDLServiceHelper.queryEntryFormNum(queryParam.getModelId(),queryParam.getBizModelId())
                    ,queryParam.getEntryProperty()
                    ,new QFilter("adjust", QCP.in,childList).toArray()
                    ,null)
                    .forEach(entry ->{
                        // An entry whose "adjust" head did not load in this chunk is dropped.
                        AdjustDataBean<IDynamicRow> bean = queryResultMap.get(entry.getBaseDataId("adjust"));
                        if(bean != null){
                            bean.addEntry(entry);
                        }
                    });
        });
        return queryResultMap;
    }

    public static List<IDynamicRow> loadByStrategy(AdjustLoadTypeEnum loadType,
                                                   String entityName,
                                                   Set<String> selectProperties,
                                                   QFilter[] filters,String orderBy){

        // A null or empty property set means every property of the entity's dynamic type is
        // selected.
        if (CollectionUtils.isEmpty(selectProperties)) {
            selectProperties = new HashSet<>(DynUtils.getDynamicTypeProperties(entityName));
        }
        try {
            ILoadStrategy<?> strategy = LoadStrategyFactory.getLoadStrategy(loadType);
            // A missing strategy is logged as a warning; any exception while loading is logged as
            // an error. Both return an empty list, so callers see the same result as for no data.
            if (strategy == null) {
                AdjustDDLServiceHelper.logger.warn(ResManager.loadKDString("未找到对应加载策略：", "AdjustQueryServiceHelper_1", "epm-emr-business", new Object[0]) + loadType);
                return Collections.emptyList();
            }
            return strategy.loadData(entityName,selectProperties,filters,orderBy);
        } catch (Exception e) {
            AdjustDDLServiceHelper.logger.error(ResManager.loadKDString("数据加载策略执行失败，加载类型：", "AdjustQueryServiceHelper_2", "epm-emr-business", new Object[0]) + loadType, e);
            return Collections.emptyList();
        }
    }

    public static DataSet queryEntryDataSet(long modelId, long bizModelId, Set<String> propertySet, QFBuilder qfilters, String orderBys,int top) {
        // A null builder is replaced with a filter on "1" equal to 0, so a filter array is always
        // passed.
        if(qfilters == null){
            qfilters = new QFBuilder("1", QCP.equals,0);
        }
        // The property names are joined with commas into the select list, and top caps the number
        // of rows.
        return QueryServiceHelper.queryDataSet("queryEntryDataSet",
                AdjustDDLServiceHelper.queryEntryFormNum(modelId,bizModelId), String.join(",",propertySet), qfilters.toArray(), orderBys,top);
    }

    public static Map<Long,Set<Long>> batchQueryAdjustBelongBizModel(Long modelId,List<Long> pkIds){
        if(CollectionUtils.isEmpty(pkIds)){
            return Collections.emptyMap();
        }
        Map<Long,Set<Long>> result = new HashMap<>(pkIds.size());
        // Only documents of the given model are returned, so ids from other models are absent from
        // the result.
        try(DataSet ds =QueryServiceHelper.queryDataSet("queryBizModel","emr_rptadjust",
                "bizmodel,id",new QFBuilder("model",QCP.equals,modelId).
                add("id",QCP.in,pkIds).toArray(),null)){
            // Groups the document ids under the business model id found on each head row.
            ds.forEachRemaining(row -> result.computeIfAbsent(row.getLong("bizmodel"), key -> Sets.newHashSet()).add(row.getLong("id")));
        }
        return result;
    }
}
