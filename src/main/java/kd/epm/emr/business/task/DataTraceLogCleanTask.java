/*
 * Scheduled task that deletes data trace log records whose opdate is more than three months old
 * from three log entities.
 */
package kd.epm.emr.business.task;

import java.time.LocalDateTime;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 数据追溯定时任务，清理超过3个月的数据追溯日志
 *
 **/
public class DataTraceLogCleanTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // One cutoff from the server's local clock is shared by all three deletions, and records
        // dated exactly at it are kept because the filter is strict.
        LocalDateTime localDateTime = LocalDateTime.now().minusMonths(3);
        deleteExpiredData("emr_datatrace", localDateTime);
        deleteExpiredData("emr_datatrace_entry", localDateTime);
        deleteExpiredData("emr_datatracesource", localDateTime);
    }

    private static void deleteExpiredData(String entityName, LocalDateTime localDateTime){
        LogORM logORM = LogORM.create();
        logORM.delete(entityName, new QFilter("opdate", "<", localDateTime).toArray());
    }

}
