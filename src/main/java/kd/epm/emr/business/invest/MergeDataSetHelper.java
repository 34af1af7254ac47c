/*
 * Stores and reads which merge data source each entity number uses, for one model, entity
 * dimension, view group, scenario, year and period, kept as emr_mergesetentity rows.
 * saveMergeDataSet upserts rows from a map of entity number to source value and then calls
 * resetMergeDataSetCache, so the next geAllMergeDs call for the same six ids rebuilds its
 * entity-to-source map from the table. Both cache methods build the same key: a fixed prefix
 * followed by the six ids joined with no separator.
 */
package kd.epm.emr.business.invest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.invest.MergeDataSourceEnum;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 描述：合并数据取值设置
 */
public class MergeDataSetHelper {



    public static void saveMergeDataSet(Object modelId,Object entityDimId,Object viewGroupId,
                                        Object scenarioId,Object yearId,Object periodId,Map<String,String> params){
        // Only rows for the entity numbers in params are loaded, so entities not in the map keep
        // their stored source untouched.
        QFilter qf=new QFilter("model", QCP.equals, modelId);
        qf.and("entitydim", QCP.equals, LongUtil.toLong(entityDimId));
        qf.and(new QFilter("viewgroup", QCP.equals, viewGroupId));
        qf.and("scenario", QCP.equals, LongUtil.toLong(scenarioId));
        qf.and("year", QCP.equals, yearId);
        qf.and("period", QCP.equals, periodId);
        qf.and("entitynumber", QCP.in, params.keySet());
        DynamicObject[]dynamicObjects= BusinessDataServiceHelper.load("emr_mergesetentity",
                "id,entitynumber,mergedatasource,modifier,modifytime",qf.toArray());
        // Keyed by entity number; if two loaded rows share one, the first wins and the other is
        // neither updated nor saved.
        Map<String,DynamicObject> dbMergeDataSet= Arrays.stream(dynamicObjects).
                collect(Collectors.toMap(k->k.getString("entitynumber"), v->v,(v1,v2)->v1));
        // One user and one timestamp are taken up front, so every new and updated row in this call
        // carries the same audit values.
        long currUserId=RequestContext.get().getCurrUserId();
        Date now= TimeServiceHelper.now();
        List<DynamicObject> needSaveData=new ArrayList<>(16);
        List<DynamicObject> needUpdateData=new ArrayList<>(16);
        // An entity that already has a row is always updated, even when its new value is the SIRpt
        // index. An entity with no row gets a new one only when its value is not that index, so
        // choosing SIRpt for a new entity stores nothing. Example: E1 stored and E2 not, both set
        // to the SIRpt index, gives E1 updated and E2 skipped.
        params.forEach((entityNum,s)->{
            DynamicObject dynamicObject=dbMergeDataSet.get(entityNum);
            if(dynamicObject!=null){
                dynamicObject.set("mergedatasource",s);
                dynamicObject.set("modifier",currUserId);
                dynamicObject.set("modifytime",now);
                needUpdateData.add(dynamicObject);
            }else if(!MergeDataSourceEnum.SIRpt.getIndex().equals(s))
            {
                DynamicObject mergeDataSet=BusinessDataServiceHelper.newDynamicObject("emr_mergesetentity");
                mergeDataSet.set("model",modelId);
                mergeDataSet.set("entitydim",entityDimId);
                mergeDataSet.set("scenario",scenarioId);
                mergeDataSet.set("year",yearId);
                mergeDataSet.set("period",periodId);
                mergeDataSet.set("viewgroup",viewGroupId);
                mergeDataSet.set("entitynumber",entityNum);
                mergeDataSet.set("mergedatasource",s);
                mergeDataSet.set("modifier",currUserId);
                mergeDataSet.set("modifytime",now);
                needSaveData.add(mergeDataSet);
            }
        });
        // Inserts and updates are saved in separate batches. With empty params neither list fills
        // and no save runs, but the cache below is still reset.
        if(!needSaveData.isEmpty()){
            SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[0]));
        }
        if(!needUpdateData.isEmpty()){
            SaveServiceHelper.save(needUpdateData.toArray(new DynamicObject[0]));
        }
        // Invalidating after the saves means the next geAllMergeDs call for these ids reads the
        // table again and sees the new sources.
        resetMergeDataSetCache(LongUtil.toLong(modelId),
                LongUtil.toLong(entityDimId),
                LongUtil.toLong(viewGroupId),
                LongUtil.toLong(scenarioId),
                LongUtil.toLong(yearId),
                LongUtil.toLong(periodId));
    }

    public static Map<String,String> geAllMergeDs(Object modelId,Object entityDimId,Object viewGroupId,
                          Object scenarioId,Object yearId,Object periodId){
        // The loader reads every row for the six ids and maps entity number to source. A later row
        // overwrites an earlier one with the same entity number.
        return GlobalCacheServiceHelper.getOrLoadNode("getAllMergeDs"+modelId+entityDimId
                +viewGroupId+scenarioId+yearId+periodId, () -> {
            QFilter qf=new QFilter("model", QCP.equals, modelId);
            qf.and("entitydim", QCP.equals, LongUtil.toLong(entityDimId));
            qf.and(new QFilter("viewgroup", QCP.equals, viewGroupId));
            qf.and("scenario", QCP.equals, LongUtil.toLong(scenarioId));
            qf.and("year", QCP.equals, yearId);
            qf.and("period", QCP.equals, periodId);
            DynamicObjectCollection mdsColl= QueryServiceHelper.query("emr_mergesetentity",
                    "entitynumber,mergedatasource",qf.toArray());
            Map<String,String> mdsMap=new HashMap<>(mdsColl.size());
            mdsColl.forEach(m->mdsMap.put(m.getString("entitynumber"),m.getString("mergedatasource")));
            return mdsMap;
        });
    }

    public static void resetMergeDataSetCache(long modelId,long entityDimId,long viewGroupId,
                                              long scenarioId,long yearId,long periodId){
        // This must stay character-for-character the key built in geAllMergeDs, or the
        // invalidation would miss the cached map.
        String key="getAllMergeDs"+modelId+entityDimId
                +viewGroupId+scenarioId+yearId+periodId;
        GlobalCacheServiceHelper.invalidateCacheByKey(key);
    }



}
