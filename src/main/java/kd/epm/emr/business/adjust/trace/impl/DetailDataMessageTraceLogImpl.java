/*
 * Buffers detail-data trace entries and writes them to the log store on a background pool. addTag
 * keeps only DetailDataTraceLogInfo entries and flushes once the buffer passes 1000. publish, also
 * reached through close, snapshots and clears the buffer under a lock. It then hands the snapshot
 * to an EMR common pool task that converts and inserts it.
 */
package kd.epm.emr.business.adjust.trace.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.cache.CacheLoader;
import kd.bos.logorm.LogORM;
import kd.epm.emr.business.adjust.trace.ITraceLog;
import kd.epm.emr.business.adjust.trace.ITraceLogInfo;
import kd.epm.emr.business.adjust.trace.loginfo.DetailDataTraceLogInfo;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;

public class DetailDataMessageTraceLogImpl implements ITraceLog {


    private volatile List<DetailDataTraceLogInfo> detailDataTraceLogInfos = new CopyOnWriteArrayList<>();


    @Override
    public void addTag(CacheLoader<ITraceLogInfo> loader) {
        // The loader runs on every call, even when its result is not a detail entry and is then
        // dropped.
        ITraceLogInfo traceLog = loader.load();
        if (traceLog instanceof DetailDataTraceLogInfo){
            detailDataTraceLogInfos.add((DetailDataTraceLogInfo) traceLog);

            // The test is strictly greater than 1000, so the flush happens on the 1001st buffered
            // entry.
            if (detailDataTraceLogInfos.size() > 1000){
                publish(); // flush once the buffer grows large
            }
        }
    }

    @Override
    public void publish() {

        if (CollectionUtils.isEmpty(detailDataTraceLogInfos)){
            return;
        }
        // double-check
        synchronized (this){
            if (CollectionUtils.isEmpty(detailDataTraceLogInfos)){
                return;
            }
            List<DetailDataTraceLogInfo> copyList = new ArrayList<>(detailDataTraceLogInfos);
            detailDataTraceLogInfos.clear();
            ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_COMMON).execute(()->{
                LogORM.create().insert(copyList.stream().
                        map(DetailDataTraceLogInfo::convertDynamicObject).collect(Collectors.toList()));
            });
        }
    }

}
