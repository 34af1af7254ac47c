/*
 * Starts tracking an adjustment operation. It writes a new progress row with the operation's
 * context and total count, saves it at once, and returns a started record bound to that row. The
 * caller reports through the record and must call endLog, which updates and saves the same row.
 */
package kd.epm.emr.common.adjust.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.recordLog.AdjustOperationRecordLog;

/**
 * Creates the progress rows of adjustment operations (shown by the progress page, purged by the
 * log-clearing task).
 */
public class AdjustLogOperationUtil {

    private AdjustLogOperationUtil() {
    }

    public static AdjustOperationRecordLog createOperationRecordLog(AdjustOperationTypeEnum operType, long modelId,
                                                                    long bizModelId, long sceneId, long fyId,
                                                                    long periodId, int totalCount) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(AdjustOperationRecordLog.PROGRESS_ENTITY);
        row.set("model", modelId);
        row.set("bizmodel", bizModelId);
        row.set("scenario", sceneId);
        row.set("year", fyId);
        row.set("period", periodId);
        row.set("operationtype", operType.getValue());
        row.set("totalcount", totalCount);
        row.set("successcount", 0);
        // Status stays "0" until endLog sets "1" or "2".
        row.set("status", "0");
        row.set("begintime", new Date());
        row.set("creator", RequestContext.get().getCurrUserId());
        // The row is saved here, before any work, so it is stored even if the operation never
        // ends; endLog later saves the same object again.
        SaveServiceHelper.save(new DynamicObject[]{row});
        AdjustOperationRecordLog log = new AdjustOperationRecordLog(row);
        log.startLog();
        return log;
    }
}
