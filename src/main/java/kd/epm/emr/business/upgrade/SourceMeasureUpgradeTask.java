/*
 * Scheduler task that runs SourceMeasureUpgrade once and reports back through feedback calls. It
 * sends progress 0 with a waiting message, then progress 100, and finally a custom-data map. That
 * map's "result" entry holds code "200" on success or "500" with a message on failure.
 */
package kd.epm.emr.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 存量数据源事实表层面创建任务
 */
public class SourceMeasureUpgradeTask extends AbstractTask {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, SourceMeasureUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Map<String, Object> data = new HashMap<>(4);
        try {
            // 进度通知
            feedbackProgress(0,
                    ResManager.loadKDString("正在升级数据模型，请稍候...", "SourceMeasureUpgradeTask_1", "epm-emr-business", new Object[]{}),
                    null);

            // The upgrade runs synchronously on the task thread, so intermediate progress is not
            // reported between 0 and 100.
            EpbsOperationResult<?> result = new SourceMeasureUpgrade().excute();

            if (result.isSuccess()) {
                data.put("result", newJobResult("200", ""));
            } else {
                data.put("result", newJobResult("500", result.getMsg()));
            }
            feedbackProgress(100);
        } catch (Throwable e) {
            logger.error("SourceMeasureUpgradeTask: upgrade failed.", e);
            data.put("result", newJobResult("500", e.getMessage()));
            feedbackProgress(100);
        } finally {
            // Runs on every path, so the scheduler always receives the result map, even if a
            // progress call throws.
            feedbackCustomdata(data);
        }
    }

    /**
     * Builds the result entry with code, message and a data field that is always null.
     */
    private static Map<String, Object> newJobResult(String code, String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", code);
        result.put("message", message);
        result.put("data", null);
        return result;
    }
}
