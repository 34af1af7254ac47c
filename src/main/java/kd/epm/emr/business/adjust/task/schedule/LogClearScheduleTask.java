/*
 * Deletes adjustment progress entries by begin time and detail data log rows by operation date
 * once they are more than six months old.
 */
package kd.epm.emr.business.adjust.task.schedule;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * description: 日志定时清理 线程
 *
 */
public class LogClearScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The cutoff is taken in the JVM's default time zone, and the strict less-than filters
        // keep rows dated exactly at it.
        LocalDateTime minusMonths = LocalDateTime.now().minusMonths(6);

        Date firstDate = Date.from(minusMonths.atZone(ZoneId.systemDefault()).toInstant());

        // 进度
        DeleteServiceHelper.delete("emr_adjustprogressentity", (new QFilter("begintime", "<", firstDate)).toArray());
        // 细节日志
        LogORM.create().delete("emr_adjustdata_log", (new QFilter("opdate", "<", firstDate)).toArray());
    }
}
