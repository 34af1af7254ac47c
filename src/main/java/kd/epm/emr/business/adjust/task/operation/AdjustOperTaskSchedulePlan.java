/*
 * Runs a batch adjustment operation over a list of adjustment ids, either on the calling thread or
 * as a job on the common thread pool, and opens the progress form for such runs.
 * dispatchOperTaskSync groups the ids by biz model and wraps each group in a task. Each task gets
 * an IBatchOperationTask from AdjustOperTaskStrategy, configures it and runs doJob. A single task
 * runs directly, while several are handed to the thread-pool helper. Every group writes into one
 * shared record log, which is ended in a finally block after dispatch. dispatchOperTaskUnSync runs
 * the same path inside a pool job and drops the resulting log.
 */
package kd.epm.emr.business.adjust.task.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustThreadPoolHelper;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.recordLog.AdjustOperationRecordLog;
import kd.epm.emr.common.adjust.model.recordLog.IAdjustOperationRecordLog;
import kd.epm.emr.common.adjust.util.AdjustLogOperationUtil;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.common.function.IRunnable;

/**
 * 调整抵销单据调度计划
 */
public class AdjustOperTaskSchedulePlan {

    private static final Log LOG = LogFactory.getLog(AdjustOperTaskSchedulePlan.class);

    // 在线程池中异步分发
    public static void dispatchOperTaskUnSync(AdjustOperationContext _ctx, AdjustOperationTypeEnum adjustOperType, List<Long> pkIds, Map<String, Object> userDefineParam) {
        // The process id is generated on the caller's thread and flagged inside the pool job, so
        // the worker thread carries the id created here.
        String processId = AdjustThreadPoolHelper.genThreadProcessId();
        // The job passes a null log, so the sync path creates a fresh one; its return value is
        // dropped, and the caller's context, id list and parameter map are captured as they are.
        ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_COMMON).execute(() -> {
            AdjustThreadPoolHelper.hintAllInOneFlag(processId);
            // 分发
            dispatchOperTaskSync(_ctx, adjustOperType, pkIds, userDefineParam, null);
        });
    }

    /**
     * 同步执行
     */
    public static AdjustOperationRecordLog dispatchOperTaskSync(AdjustOperationContext _ctx, AdjustOperationTypeEnum adjustOperType, List<Long> pkIds, Map<String, Object> userDefineParam, AdjustOperationRecordLog log) {
        // A null id list returns a new empty log without using or ending the log passed in; an
        // empty list still goes through grouping.
        if (pkIds == null) {
            return new AdjustOperationRecordLog();
        }

        // 初始化记录日志
        if (log == null) {
            // A log is created only when none is passed in, with the total id count as its last
            // argument, e.g. 250 ids gives 250.
            log = AdjustLogOperationUtil.createOperationRecordLog(adjustOperType, _ctx.getModelId(),
                    _ctx.getBizModelId(), _ctx.getSceneId(), _ctx.getFyId(),
                    _ctx.getPeriodId(), pkIds.size());
        }
        // 分发主逻辑
        try {
            // The caller's context is changed: its operation type is set here, and its biz model
            // id is overwritten per group below, so it keeps the value of the last group
            // processed.
            _ctx.setOperTypeEnum(adjustOperType);
            // This stays false, so every task below gets finalLog itself rather than a child
            // record.
            boolean isMQConsumer = false;
            //批量拆分分组 并行执行操作
            List<IRunnable> taskList = new ArrayList<>(8 * 2);
            // Effectively final copy of log so the lambdas can capture it.
            AdjustOperationRecordLog finalLog = log;
            // Groups the ids by biz model id into one or more id lists each; the operation type's
            // isForceBatch flag is passed to the grouping.
            Map<Long, List<List<Long>>> groupMap = AdjustQueryServiceHelper.batchHandlerAdjustDataList(_ctx.getModelId(),
                    pkIds, adjustOperType.isForceBatch(), new HashMap<>());
            groupMap.forEach((bizModelId, groupList) -> {
                _ctx.setBizModelId(bizModelId);
                // One clone is taken per biz model after its id is set, so all groups of that biz
                // model share bizCtx; doRunOperationTask clones again so each task gets its own
                // copy.
                AdjustOperationContext bizCtx = _ctx.clone();
                for (List<Long> group : groupList) {
                    Object recordLog = isMQConsumer ? finalLog.addChildRecord() : finalLog;
                    taskList.add(() -> doRunOperationTask(adjustOperType, bizCtx, group, (IAdjustOperationRecordLog) recordLog, userDefineParam));
                }
            });
            // A single group runs on the current thread with no pool handoff; more groups go to
            // the helper as an array, and endLog in finally runs only after that call returns.
            if (taskList.size() == 1) {
                taskList.get(0).run();
            } else {
                AdjustThreadPoolHelper.runInWaiting4AdjustChildTaskThread(taskList.toArray(new IRunnable[0]));
            }

        } catch (Throwable t) {
            // Failures that reach here come from grouping or dispatch, because doRunOperationTask
            // catches its own; the error text is added, and finally still ends the log before the
            // return.
            log.addErrorMsg(AdjustCommonServiceHelper.toString(t));
            return log;
        } finally {
            log.endLog();
        }
        return log;
    }


    private static void doRunOperationTask(AdjustOperationTypeEnum adjustOperType, AdjustOperationContext _ctx,
                                           List<Long> pkIds, IAdjustOperationRecordLog childRecordLog, Map<String, Object> userDefineParam) {
        // Type, model, year and period ids must be valid and the group non-empty; otherwise only
        // an error is logged and the child log is neither started nor ended.
        if (adjustOperType == null
                || !LongUtil.isvalidLong(_ctx.getModelId())
                || !LongUtil.isvalidLong(_ctx.getFyId())
                || !LongUtil.isvalidLong(_ctx.getPeriodId())
                || CollectionUtils.isEmpty(pkIds)) {
            LOG.error(String.format("common param error : %s,%s,%s,%s,%s", adjustOperType, _ctx.getModelId(), _ctx.getFyId(), _ctx.getPeriodId(), pkIds));
            return;
        }

        try {
            // With the shared log, every group calls startLog and endLog on the same object.
            childRecordLog.startLog();
            IBatchOperationTask operTask = AdjustOperTaskStrategy.getStrategy(adjustOperType);
            operTask.setLog(childRecordLog);
            operTask.setAdjustOperTypeEnum(adjustOperType);
            // Every setter runs before doJob; the task gets its own context clone, while pkIds and
            // userDefineParam are passed as the same objects.
            operTask.set_ctx(_ctx.clone());
            operTask.setPkIds(pkIds);
            operTask.setUserDefineParam(userDefineParam);
            operTask.doJob();
        } catch (Throwable e) {
            // Exceptions from strategy lookup, setup or doJob are recorded as text in the child
            // log and not rethrown, so they never reach dispatchOperTaskSync.
            childRecordLog.addErrorMsg(AdjustCommonServiceHelper.toString(e));
        } finally {
            childRecordLog.endLog();
        }
    }

    /**
     * 打开调整操作进度界面
     */
    public static void openAdjustOperLog(IFormView view, AdjustOperationTypeEnum continueoperation, AdjustOperationContext _ctx, CloseCallBack closedcallback) {
        // Opens the emr_adjust_process form modally, passing model, biz model, scenario, year,
        // period and the operation type value as custom parameters, with closedcallback registered
        // for the close.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("emr_adjust_process");
        param.setCaption(ResManager.loadKDString("调整抵销分录操作进度", "AdjustOperTaskSchedulePlan_1", "epm-emr-business", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", _ctx.getModelId());
        param.setCustomParam("bizmodel", _ctx.getBizModelId());
        param.setCustomParam("scenario", _ctx.getSceneId());
        param.setCustomParam("year", _ctx.getFyId());
        param.setCustomParam("period", _ctx.getPeriodId());
        param.setCustomParam("operationtype", continueoperation.getValue());
        param.setCloseCallBack(closedcallback);
        view.showForm(param);
    }

}
