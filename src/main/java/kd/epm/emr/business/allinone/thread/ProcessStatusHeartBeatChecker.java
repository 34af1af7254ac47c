/*
 * Keeps a per-process heartbeat timestamp in the application cache and reports which running
 * processes look dead. JVMShutdownHook writes the heartbeat when it starts monitoring a progress
 * and removes it when the progress ends. maybeAbortProcess compares each stored time with the
 * current time against a 6000 ms limit.
 */
package kd.epm.emr.business.allinone.thread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;

public class ProcessStatusHeartBeatChecker {

    /**
     * 记录更新的时间key前缀
     * String:processflag
     * value:Long 最后更新时间
     */
    private final static String HEART_BEAT_FLAG = "bcm$heartbeat$";

    /**
     * 心跳判定为挂的时间,毫秒
     */
    private final static long DEAD_TIME=6000L;


    public static void updateHeartBeat(Object processId){
        AppCacheServiceHelper.put(packKey(processId),getCurrentTime(),600000);
        Long lastTime = (Long) AppCacheServiceHelper.get(packKey(processId),Long.class);
        System.out.println(lastTime);
    }

    public static void removeHeartBeat(Object processId){
        AppCacheServiceHelper.remove(packKey(processId));
    }

    private static long getHeartBeat(Object processId){
        Long lastTime = (Long) AppCacheServiceHelper.get(packKey(processId),Long.class);
        if (lastTime==null){
            // -1 stands for "no heartbeat stored", which maybeAbortProcess treats the same as a
            // stale one.
            return -1;
        }
        return lastTime;
    }

    public static List<Long> maybeAbortProcess(List<Long> runningProcessIds){
        List<Long> processIds = new ArrayList<>(runningProcessIds.size());
        long currentTime = getCurrentTime();
        for(Long processId:runningProcessIds){
            long lastHeartBeatTime = getHeartBeat(processId);
            // With current time 10000 and last beat 5000, the gap is 5000 < 6000, so the process
            // is skipped as alive. A last beat of 3000 gives 7000 and the id is returned. A
            // missing beat (-1) is always returned.
            if(lastHeartBeatTime!=-1){
                if(currentTime-lastHeartBeatTime<DEAD_TIME){
                    continue;
                }
            }
            processIds.add(processId);
        }
        return processIds;
    }

    private static String packKey(Object processId){
        return HEART_BEAT_FLAG+processId;
    }

    private static long getCurrentTime(){
        return System.currentTimeMillis();
    }

}
