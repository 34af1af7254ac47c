/*
 * Wraps batch lock requests and releases on adjustment records of "emr_rptadjust", turning Long
 * ids into strings and the results back into Long-keyed maps. The operation type's enum name is
 * the lock's operation key, so a release matches a request only when both use the same type.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.serviceHelper.MutexServiceHelper;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 操作互斥锁Helper
 */
public class AdjustOperationMutexHelper {

    /**
     * 批量加操作锁
     */
    public static Map<Long,Boolean> requestMutex(Collection<Long> pkIds, AdjustOperationTypeEnum operationType) {
        // Collecting into a set means a repeated id is requested only once.
        Set<String> ids = pkIds.stream().map(String::valueOf).collect(Collectors.toSet());
        Map<String, Boolean> requestMutexMap = MutexServiceHelper.batchRequest(ids,"emr_rptadjust", operationType.name());
        // Each returned key is converted back to Long, and its value gives the outcome for that
        // id.
        return requestMutexMap.entrySet().stream().collect(Collectors.toMap(e -> IDUtils.toLong(e.getKey()), Map.Entry::getValue));
    }

    /**
     * 批量释放锁
     */
    public static Map<Long,Boolean> releaseMutex(Collection<Long> pkIds, AdjustOperationTypeEnum operationType) {
        List<String> ids = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
        Map<String, Boolean> releaseMutexMap = MutexServiceHelper.batchRelease(ids,"emr_rptadjust", operationType.name());
        return releaseMutexMap.entrySet().stream().collect(Collectors.toMap(e -> IDUtils.toLong(e.getKey()), Map.Entry::getValue));
    }
}
