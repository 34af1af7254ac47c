// Stand-in for the host platform: a scheduled task that runs executeJob and reports its result code.
package kd.epm.epbs.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.job.JobResult;

public abstract class AbstractEpbsTask extends AbstractTask {
    protected abstract JobResult executeJob(RequestContext rc, Map<String, Object> params) throws KDException;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        JobResult result = executeJob(requestContext, params);
        Map<String, Object> data = new HashMap<>();
        data.put("code", result == null ? null : result.getCode());
        feedbackProgress(100);
        feedbackCustomdata(data);
    }
}
