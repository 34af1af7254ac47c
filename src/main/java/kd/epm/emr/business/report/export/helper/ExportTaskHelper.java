/*
 * Manages report export tasks, stored as emr_export_task rows, and the files they produce, stored
 * as emr_export_file rows. publishExportTask saves a RUNNING task row that holds the serialized
 * export parameters, then opens a real-time job carrying the task id under export_task_param.
 * getOneFileVOList reads that id back and calls startExportTask, which deserializes the parameters
 * into per-file sheet lists and records the report total; the running export then reports through
 * updateProgress and endExportTask. When the progress window closes, exportCloseCallBack passes
 * file urls to the caller and marks those files downloaded. Other methods stop or delete tasks,
 * prune stale file rows, fetch or zip saved files, and build a readable summary of a task's
 * parameters.
 */
package kd.epm.emr.business.report.export.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportResult;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.export.service.ToZipCompressor;
import kd.epm.emr.business.report.helper.ReportListHelper;
import kd.epm.emr.business.report.service.MergePageDimManagerService;
import kd.epm.emr.business.report.service.ReportFilterService;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.report.ExportTaskStatusEnum;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileNameRuleNodeEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.IParSonInfo;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * All members are static, and the class implements the two constant interfaces only to inherit
 * their constants, so it is used without an instance.
 */
public class ExportTaskHelper implements IReportExportConstant, IReportConstant {


    /**
     * Passed to the real-time job by getRealTimeJobBuilder as its task class name, so it must
     * match the fully qualified name of the export task class.
     */
    public static final String TASKCLASSNAME = "kd.epm.emr.formplugin.report.task.EmrReportExportTask";

    /**
     * Passed to the real-time job by getRealTimeJobBuilder as its click class name; like
     * TASKCLASSNAME it is a fully qualified class name kept as a plain string.
     */
    public static final String CLICKCLASSNAME = "kd.epm.emr.formplugin.report.task.ReportExportTaskClickPlugin";

    /**
     * Percentage of completed reports, rounded to the nearest whole number: total 3 and
     * completeReport 2 give 200/3 = 66.67, which rounds to 67. The float division does not throw
     * on total 0: it gives Infinity, which Math.round turns into Integer.MAX_VALUE, or NaN when
     * completeReport is also 0, which rounds to 0.
     */
    public static int getProgress(int total, int completeReport) {
        return Math.round((float) (completeReport * 100) / total);
    }

    /***
     * 任务结束修改
     *
     * @param taskId
     * @param completeReport
     * @param isStop
     * @param log
     * @param successReport
     */
    public static void endExportTask(long taskId, int completeReport, boolean isStop, String log, int successReport) {
        // Starts from a new object that carries only the existing task id and the completed count,
        // not from a loaded row, and adds the end fields to it.
        DynamicObject dynamicObject = getTaskProgressDyo(taskId, completeReport);
        dynamicObject.set("endtime", TimeServiceHelper.now());
        // The only two end states written here are STOP, when the run was stopped, and SUCCESS
        // otherwise; failures during parameter parsing are recorded by startExportTask instead.
        dynamicObject.set("status", isStop ? ExportTaskStatusEnum.STOP.getCode() : ExportTaskStatusEnum.SUCCESS.getCode());
        dynamicObject.set("log", log);
        dynamicObject.set("successreport", successReport);
        // Like every write in this class, the update runs inside TXUtils.required.
        TXUtils.required(tx -> SaveServiceHelper.update(new DynamicObject[]{dynamicObject}));
    }

    /**
     * Builds a new, unloaded task object whose id points at an existing row, so that
     * SaveServiceHelper.update targets that row; both updateProgress and endExportTask build on
     * it.
     */
    public static DynamicObject getTaskProgressDyo(long taskId, int completeReport) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("emr_export_task");
        dynamicObject.set("id", taskId);
        dynamicObject.set("completereport", completeReport);
        return dynamicObject;
    }

    /**
     * 标记已下载
     *
     * @param ids
     */
    public static void markDownload(List<Long> ids) {

        // One update object per id, with only id and isdownload set. An empty id list leads to an
        // update with an empty array.
        List<DynamicObject> fileDyos = new ArrayList<>(16);
        ids.forEach(id -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("emr_export_file");
            dynamicObject.set("id", id);
            dynamicObject.set("isdownload", true);
            fileDyos.add(dynamicObject);
        });
        TXUtils.required(tx -> SaveServiceHelper.update(fileDyos.toArray(new DynamicObject[0])));
    }

    /**
     * 更新任务进度
     *
     * @param taskId
     * @param completeReport
     */
    public static void updateProgress(long taskId, int completeReport) {
        // Writes only the completed-report count for the task; callers poll-update this while the
        // export runs and finish with endExportTask.
        TXUtils.required(tx -> SaveServiceHelper.update(new DynamicObject[]{getTaskProgressDyo(taskId, completeReport)}));
    }

    /**
     * 创建任务
     *
     * @param paramVO
     * @return taskDynamicObject
     */
    public static DynamicObject createTaskDynamicObject(ReportExportParamVO paramVO) {
        // No id is set here; it is assigned when createExportTask saves the row. The status starts
        // as RUNNING, which is the only status stopExportTasks will change.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("emr_export_task");
        dynamicObject.set("model", paramVO.getExportContext().getModelId());
        dynamicObject.set("rptscheme", paramVO.getExportContext().getRptSchemeId());
        dynamicObject.set("exportscheme", paramVO.getExportContext().getExportSchemeId());
        dynamicObject.set("starttime", TimeServiceHelper.now());
        dynamicObject.set("userid", RequestContext.get().getCurrUserId());
        dynamicObject.set("status", ExportTaskStatusEnum.RUNNING.getCode());
        dynamicObject.set("type", paramVO.getExportContext().getExportTypeEnum().getCode());
        // The whole parameter object is serialized into exportparam before the row has an id.
        // startExportTask and getExportTaskInfo deserialize it later, so the parameter class has
        // to stay serializable.
        dynamicObject.set("exportparam", ObjectSerialUtil.toByteSerialized(paramVO));
        return dynamicObject;
    }

    /**
     * 生成导出任务记录
     *
     * @param paramVO
     * @return
     */
    public static long createExportTask(ReportExportParamVO paramVO) {
        // Stays 0 when paramVO is null; publishExportTask treats that through IDUtils.isNotNull
        // and then opens no job.
        Long id = 0L;
        if (paramVO != null) {
            DynamicObject taskDyo = createTaskDynamicObject(paramVO);
            TXUtils.required(tx -> SaveServiceHelper.save(new DynamicObject[]{taskDyo}));
            // The id is read after the save because it does not exist on the object until the save
            // assigns it.
            id = taskDyo.getLong("id");
            // Puts the new id into the in-memory context. The bytes saved at exportparam were
            // serialized earlier, so they do not carry this id, which is why startExportTask sets
            // it again.
            paramVO.getExportContext().setTaskId(id);
        }
        return id;
    }

    /**
     * 启动导出任务
     *
     * @param taskId
     * @return 导出结构数据
     */
    public static List<OneFileVO> startExportTask(long taskId) {
        // Returned unchanged (empty) when the id is not valid, the row is missing, or exportparam
        // is empty; in those cases nothing is written.
        List<OneFileVO> oneFileVOList = new ArrayList<>(16);
        if (IDUtils.isNotNull(taskId)) {
            DynamicObject taskDyo = BusinessDataServiceHelper.loadSingle(taskId, "emr_export_task",
                    "totalreport,exportparam,log,endtime,status");
            if (taskDyo != null) {
                String exportParam = taskDyo.getString("exportparam");
                if (StringUtils.isNotEmpty(exportParam)) {
                    ReportExportParamVO paramVO = (ReportExportParamVO) ObjectSerialUtil.deSerializedBytes(exportParam);
                    // Restores the task id that the serialized parameters lack, because the id was
                    // assigned only after they were saved.
                    paramVO.getExportContext().setTaskId(taskId);
                    try {
                        ReportFilterService reportFilterService = new ReportFilterService(paramVO);
                        // ReportFilterService expands the saved parameters into the list of output
                        // files, each holding its report sheets.
                        oneFileVOList = reportFilterService.doProcess();
                        if (CollectionUtils.isNotEmpty(oneFileVOList)) {
                            int totalReport = getTotalReport(oneFileVOList);
                            // totalreport is set only when at least one file results;
                            // getExportTaskInfo shows the total only when it is non-zero.
                            taskDyo.set("totalreport", totalReport);
                        }
                    } catch (Exception e) {
                        // A KDException message is used as it stands; any other exception is
                        // summarized from its cause chain through ThrowableHelper. The task is
                        // then marked STOP with an end time, and the message is rethrown as a
                        // KDBizException so the caller sees the failure too.
                        String log;
                        if (e instanceof KDException) {
                            log = e.getMessage();
                        } else {
                            log = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
                        }
                        taskDyo.set("log", ResManager.loadKDString("解析导出参数发生异常，导出任务已终止。异常错误如下：%s", "ExportTaskHelper_2", "epm-emr-business", log));
                        taskDyo.set("endtime", TimeServiceHelper.now());
                        taskDyo.set("status", ExportTaskStatusEnum.STOP.getCode());
                        throw new KDBizException(log);
                    } finally {
                        // Runs on success and on failure, so the row always gets either the new
                        // report total or the stop fields; when the filter returns no files the
                        // row is written back unchanged.
                        TXUtils.required(tx -> SaveServiceHelper.update(new DynamicObject[]{taskDyo}));
                    }
                }
            }
        }
        return oneFileVOList;
    }


    /**
     * Only tasks that are still RUNNING are loaded, so ids of finished or already stopped tasks
     * are ignored. All matched tasks get the same end time, and a null or empty list does nothing.
     */
    public static void stopExportTasks(List<Long> taskIds) {
        if (CollectionUtils.isNotEmpty(taskIds)) {
            QFilter qFilter = new QFilter("id", "in", taskIds);
            qFilter.and("status", "=", ExportTaskStatusEnum.RUNNING.getCode());
            DynamicObject[] taskDyos = BusinessDataServiceHelper.load("emr_export_task", "status,endtime", qFilter.toArray());
            if (taskDyos == null || taskDyos.length == 0) {
                return;
            }
            Date now = TimeServiceHelper.now();
            for (DynamicObject dyo : taskDyos) {
                dyo.set("status", ExportTaskStatusEnum.STOP.getCode());
                dyo.set("endtime", now);
            }
            TXUtils.required(tx -> SaveServiceHelper.update(taskDyos));
        }

    }

    public static boolean deleteExportTasks(List<Long> taskIds) {
        // An AtomicBoolean is used because the result is set inside the transaction lambda, which
        // cannot assign a local variable.
        AtomicBoolean flag = new AtomicBoolean(false);
        if (CollectionUtils.isNotEmpty(taskIds)) {
            QFilter qFilter = new QFilter("id", "in", taskIds);
            // Only SUCCESS or STOP tasks qualify, so a running task is never deleted, and neither
            // are its files.
            qFilter.and("status", "in", Sets.newHashSet(ExportTaskStatusEnum.SUCCESS.getCode(), ExportTaskStatusEnum.STOP.getCode()));
            // Selects file rows through their task's status, so files follow the same rule as
            // their tasks and files of a running task stay.
            QFilter taskFilter = new QFilter("task", "in", taskIds).and("task.status", "in", Sets.newHashSet(ExportTaskStatusEnum.SUCCESS.getCode(), ExportTaskStatusEnum.STOP.getCode()));
            // The task rows and their file rows are deleted in one transaction (files first, while their task is there).
            TXUtils.required(tx -> {
                DeleteServiceHelper.delete("emr_export_file", taskFilter.toArray());
                int deleteRow = DeleteServiceHelper.delete("emr_export_task", qFilter.toArray());
                // True only when every given id was deleted. For example, with three ids of which
                // one is still running, two rows are deleted and the result is false, even though
                // those two are gone. A list with repeated ids also gives false.
                flag.set(deleteRow == taskIds.size());
            });
        }
        return flag.get();
    }

    /**
     * The caller's filter picks the candidate file rows. Of these, a row is deleted only when its
     * fileurl is blank or the temp file cache no longer holds that file, so rows whose file still
     * exists survive. Returns true when at least one row was deleted.
     */
    public static boolean deleteExpireTimeFile(QFilter qFilter) {
        ToZipCompressor zipCompressor = new ToZipCompressor();
        List<Long> ids = new ArrayList<>(16);
        QueryServiceHelper.query("emr_export_file", String.join(",", Lists.newArrayList("fileurl", "id")), qFilter.toArray()).forEach(d -> {
            String fileUrl = d.getString("fileurl");
            if (StringUtils.isBlank(fileUrl) || !zipCompressor.getTempFileCache().exists(fileUrl)) {
                ids.add(d.getLong("id"));
            }
        });

        boolean isDelete = false;
        if (CollectionUtils.isNotEmpty(ids)) {
            QFilter idFilter = new QFilter("id", "in", ids);
            TXUtils.required(tx -> DeleteServiceHelper.delete("emr_export_file", idFilter.toArray()));
            isDelete = true;
        }
        return isDelete;
    }


    public static List<OneFileVO> getOneFileVOList(Map<String, Object> map) {
        List<OneFileVO> oneFileVOList = new ArrayList<>(16);
        // The key matches the custom parameter set in getRealTimeJobBuilder. Only a Long value is
        // accepted; any other type, or a missing key, yields an empty list and starts nothing.
        if (map.get("export_task_param") instanceof Long) {
            long taskId = (long) map.get("export_task_param");
            oneFileVOList = ExportTaskHelper.startExportTask(taskId);
        }

        return oneFileVOList;
    }

    /**
     * 勾选发布
     *
     * @param view
     * @param reportList
     * @param closeCallBack
     */
    public static void publishExportTaskBySelect(IFormView view, List<DynamicObject> reportList, CloseCallBack closeCallBack) {
        // Turns the selected report rows into output files. The first file's export context is
        // taken as the context of the whole task, and nothing is published when the selection
        // yields no files.
        List<OneFileVO> oneFileVOList = ReportExportHelper.getOneFileVOList(reportList);
        ReportExportParamVO paramVO = new ReportExportParamVO();
        if (CollectionUtils.isNotEmpty(oneFileVOList)) {
            paramVO.setOneFileVOList(oneFileVOList);
            paramVO.setExportContext(oneFileVOList.get(0).getExportContext());
            publishExportTask(view, paramVO, closeCallBack, true);
        }
    }


    /**
     * 发布单张报表导出
     *
     * @param view             当前页面
     * @param reportContext    报表上下文
     * @param pageDimMemberMap 选择的维度信息
     */
    public static void publishSingleReportExportTask(IFormView view, ReportContext reportContext, Map<String, ReportRecordDimMember> pageDimMemberMap, CloseCallBack closeCallBack) {
        // Builds the parameters for one open report from its context and the chosen page dimension
        // members, then publishes it as an instant (isSelect) export.
        ReportExportParamVO paramVO = ReportExportHelper.buildReportExportParamVO(reportContext, pageDimMemberMap);
        publishExportTask(view, paramVO, closeCallBack, true);
    }

    /**
     * 发布导出任务
     */
    public static void publishExportTask(IFormView view, ReportExportParamVO paramVO, CloseCallBack closeCallBack, boolean isSelect) {
        // 持久化到表单
        long taskId = ExportTaskHelper.createExportTask(paramVO);
        // 生成即时任务
        if (IDUtils.isNotNull(taskId)) {
            RealTimeJobBuilder realTimeJobBuilder = ExportTaskHelper.getRealTimeJobBuilder(true, taskId, isSelect);
            // 显示进度窗口
            realTimeJobBuilder.showForm(view, closeCallBack);
        }
    }

    /**
     * true gives the instant-export title and false the batch-export title; the same choice is
     * reused as the default file label in addFileOrSheetGroupInfo.
     */
    public static String getJobTitle(boolean isSelect) {
        return isSelect ? ResManager.loadKDString("即时导出", "ExportTaskHelper_3", "epm-emr-business", new Object[0]) :
                ResManager.loadKDString("批量导出", "ExportTaskHelper_4", "epm-emr-business", new Object[0]);
    }

    /**
     * The job can always be stopped and sent to the background; only the close button depends on
     * the caller. The task id is attached as a custom parameter, which is how the job later finds
     * its task row through getOneFileVOList.
     */
    public static RealTimeJobBuilder getRealTimeJobBuilder(boolean isShowClose, long taskId, boolean isSelect) {
        // 即时任务
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setShowClose(isShowClose);
        realTimeJobBuilder.setCanStop(true);
        realTimeJobBuilder.setCanBackground(true);
        realTimeJobBuilder.setJobTitle(getJobTitle(isSelect));
        realTimeJobBuilder.setTaskClassName(TASKCLASSNAME);
        realTimeJobBuilder.setClickClassName(CLICKCLASSNAME);
        realTimeJobBuilder.addCustomParams("export_task_param", taskId);
        return realTimeJobBuilder;
    }

    /**
     * 获取报表总数
     *
     * @param oneFileVOList
     * @return
     */
    public static int getTotalReport(List<OneFileVO> oneFileVOList) {
        // Counts sheets rather than files: two files with 3 and 4 sheets give 7. A null or empty
        // list gives 0.
        int totalReport = 0;
        if (CollectionUtils.isNotEmpty(oneFileVOList)) {
            for (OneFileVO oneFileVO : oneFileVOList) {
                totalReport += oneFileVO.getOneReportSheetVOList().size();
            }
        }
        return totalReport;
    }


    /**
     * 保存文件信息
     *
     * @param context
     * @param exportResults
     * @return
     */
    public static List<Long> saveExportFiles(ExportContext context, List<ExportResult> exportResults) {
        // Creates one file row per export result. Model and file source are filled only when a
        // context is given, and all rows are saved in one call.
        List<Long> fileIds = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(exportResults)) {
            List<DynamicObject> dyos = new ArrayList<>(16);
            for (ExportResult exportResult : exportResults) {
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("emr_export_file");
                fillProperties(exportResult, dyo);
                if (context != null) {
                    dyo.set("model", context.getModelId());
                    dyo.set("filesource", context.getExportTypeEnum().getCode());
                }
                dyos.add(dyo);
            }

            TXUtils.required(tx -> SaveServiceHelper.save(dyos.toArray(new DynamicObject[0])));
            // Ids are read after the save assigns them and come back in the same order as
            // exportResults.
            dyos.forEach(d -> fileIds.add(d.getLong("id")));
        }
        return fileIds;
    }

    /**
     * Copies the result's fields onto a file row; model and filesource are left to
     * saveExportFiles.
     */
    public static void fillProperties(ExportResult exportResult, DynamicObject dyo) {
        dyo.set("task", exportResult.getTaskId());
        dyo.set("filename", exportResult.getFileName());
        dyo.set("fileurl", exportResult.getFilePath());
        dyo.set("isdownload", exportResult.isDownload());
        dyo.set("creator", exportResult.getCreateId());
        dyo.set("createtime", exportResult.getCreateTime());
    }

    /**
     * A new result always starts as not downloaded and is stamped with the current user and the
     * current time. getExportResults passes task id 0 because its results are not tied to a task.
     */
    public static ExportResult getExportResult(long taskId, String fileUrl, String fullFileName) {
        ExportResult exportResult = new ExportResult();
        exportResult.setTaskId(taskId);
        exportResult.setFileName(fullFileName);
        exportResult.setFilePath(fileUrl);
        exportResult.setDownload(false);
        exportResult.setCreateId(RequestContext.get().getCurrUserId());
        exportResult.setCreateTime(TimeServiceHelper.now());
        return exportResult;
    }


    /**
     * isFail chooses between the failure and success texts, and isSelect chooses the instant or
     * the batch variant within each, giving four possible texts.
     */
    public static MultiLangEnumBridge getResultMultiLangEnumBridge(boolean isSelect, boolean isFail) {
        MultiLangEnumBridge langEnumBridge;
        if (isFail) {
            langEnumBridge = isSelect ? new MultiLangEnumBridge("即时导出失败", "ExportTaskHelper_5", "epm-emr-business") : new MultiLangEnumBridge("批量导出失败", "ExportTaskHelper_6", "epm-emr-business");
        } else {
            langEnumBridge = isSelect ? new MultiLangEnumBridge("即时导出成功", "ExportTaskHelper_7", "epm-emr-business") : new MultiLangEnumBridge("批量导出成功", "ExportTaskHelper_8", "epm-emr-business");
        }
        return langEnumBridge;
    }

    /**
     * Same instant/batch choice as getJobTitle, but kept as a bridge so the text can be loaded
     * later in the user's language.
     */
    public static MultiLangEnumBridge getMultiLangEnumBridge(boolean isSelect) {
        return isSelect ? new MultiLangEnumBridge("即时导出", "ExportTaskHelper_3", "epm-emr-business")
                : new MultiLangEnumBridge("批量导出", "ExportTaskHelper_4", "epm-emr-business");
    }

    /**
     * 导出任务窗口关闭回调
     *
     * @param e
     * @param view
     * @param pageCache
     * @param failBridge
     * @param urlConsumer
     * @param logConsumer
     */
    public static void exportCloseCallBack(ClosedCallBackEvent e, IFormView view, IPageCache pageCache, MultiLangEnumBridge failBridge, Consumer<String> urlConsumer, Consumer<Boolean> logConsumer) {
        // Stays false unless a result payload arrives with a blank message. The notification below
        // therefore also appears when the job ended without any payload, using failBridge's text.
        boolean isSuccess = false;
        if (e.getReturnData() != null) {
            // The return data is expected to be a map of strings holding the serialized job state
            // under taskinfo.
            String taskInfoStr = ((Map<String, String>) e.getReturnData()).get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // Acts only once per finished task: the task id is put into the page cache below,
                // so a second close event for the same task is ignored. A task that has not ended
                // is skipped without a message.
                if (taskInfo.isTaskEnd() && pageCache.get(taskInfo.getId()) == null) {
                    String data = taskInfo.getData();
                    JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                    JSONArray urls = null;
                    String message = failBridge.loadKDString();
                    if (dataObj != null) {
                        urls = dataObj.getJSONArray("data");
                        JSONArray fileIdJson = dataObj.getJSONArray("export_file_ids");
                        // The payload's message replaces failBridge's text; a blank message means
                        // success.
                        message = (String) dataObj.get("message");
                        // The task is marked as handled before its urls are passed on.
                        pageCache.put(taskInfo.getId(), "1");
                        isSuccess = StringUtils.isBlank(message);
                        if (urls != null && !urls.isEmpty()) {
                            for (Object o : urls.toArray()) {
                                // Each url is handed to the caller's consumer in payload order,
                                // typically to start a download.
                                urlConsumer.accept((String) o);
                            }
                        }
                        if (fileIdJson != null && !fileIdJson.isEmpty()) {
                            List<Long> ids = fileIdJson.toJavaList(Long.class);
                            // The files listed in the payload are flagged downloaded only after
                            // their urls were passed on.
                            ExportTaskHelper.markDownload(ids);
                        }
                    }
                    // The log consumer receives true on failure and false on success.
                    logConsumer.accept(!isSuccess);
                    if (!isSuccess) {
                        view.showTipNotification(message);

                    }
                }
            } else {
                // Reached when return data exists but lacks taskinfo; the user is told to fetch
                // the files from the download list by hand.
                view.showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。", "ExportTaskHelper_9", "epm-emr-business"));
            }
        }
    }


    public static void showTaskListForm(IFormView currentView, long modelId, ExportTypeEnum typeEnum) {
        // Combining the current page id, the list form key and the model id gives each model its
        // own list page under the current view. The list is filtered by model and file source.
        String pageId = currentView.getPageId() + "emr_export_tasklist" + modelId;
        ReportListHelper.showListForm(currentView, MapInitHelper.ofMap("model", modelId, "filesource", typeEnum.getCode()), "emr_export_tasklist", "emr_export_task", pageId);
    }

    public static String getDefaultZipFileName(ExportTypeEnum exportTypeEnum) {
        // The name ends with the current time as yyyyMMddHHmmss, so two names made within the same
        // second are equal.
        return ResManager.loadKDString("批量导出报表文件%s", "ExportTaskHelper_10", "epm-emr-business", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    public static List<ExportResult> getExportResults(boolean isNeedPackage, List<Long> selectIds, String zipFileName) {
        List<ExportResult> exportResults = new ArrayList<>(16);
        // Loads name and url of each selected file and wraps them as results with task id 0.
        QueryServiceHelper.query("emr_export_file", String.join(",", Lists.newArrayList("filename", "fileurl")), new QFBuilder("id", "in", selectIds).toArray())
                .forEach(d -> exportResults.add(getExportResult(0L, d.getString("fileurl"), d.getString("filename"))));
        // When packaging, all files go into one archive, and the list is replaced by a single
        // result pointing at the archive under zipFileName.
        if (isNeedPackage) {
            ToZipCompressor zipCompressor = new ToZipCompressor();
            String url = zipCompressor.compressToZip(exportResults, zipFileName, 3600);
            exportResults.clear();
            exportResults.add(getExportResult(0L, url, zipFileName));
        }
        return exportResults;
    }


    public static ExportTypeEnum getExportTypeEnum(Object key) {
        String code = "";
        // A null key is looked up as an empty code; any other key is looked up by its toString
        // value.
        if (key != null) {
            code = key.toString();
        }
        return ExportTypeEnum.getExportTypeEnum(code);
    }


    public static void addTemplateInfo(StringBuilder logInfo, ReportExportParamVO exportParamVO) {
        List<String> numbers = new ArrayList<>(16);
        // Template numbers come from the export template list when one exists; otherwise they are
        // collected from the template info of every sheet.
        if (CollectionUtils.isNotEmpty(exportParamVO.getExportTemplateList())) {
            List<Long> groupIds = new ArrayList<>(16);
            exportParamVO.getExportTemplateList().forEach(t -> groupIds.add(t.getTemplateGroupId()));
            Map<Long, String> groupToNumMap = new HashMap<>(16);
            // Maps each template group to a template number. If several templates share a group,
            // the last row returned wins.
            QueryServiceHelper.query("emr_templateentity", "group,number", new QFBuilder("group", "in", groupIds).toArray())
                    .forEach(d -> groupToNumMap.put(d.getLong("group"), d.getString("number")));
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(exportParamVO.getExportContext().getModelId());
            exportParamVO.getExportTemplateList().forEach(exportTemplateVO -> numbers.add(buildTemplateMemInfo(exportTemplateVO, groupToNumMap, modelCache)));
        } else if (CollectionUtils.isNotEmpty(exportParamVO.getOneFileVOList())) {
            exportParamVO.getOneFileVOList().forEach(oneFileVO -> oneFileVO.getOneReportSheetVOList().forEach(vo -> {
                // Keeps each template number once, in the order the sheets are first met.
                if (!numbers.contains(vo.getTemplateInfo().p1)) {
                    numbers.add(vo.getTemplateInfo().p1);
                }
            }));
        }

        logInfo.append("\n").append(ResManager.loadKDString("{报表范围} %s", "ExportTaskHelper_14", "epm-emr-business", String.join(",", numbers)));
    }

    /**
     * Formats one template as its group's number, followed by its page dimensions in parentheses
     * when it has any. For example, group number T1 with one dimension Entity, view group V and
     * members A and B gives T1(D_Entity(V,[A,B])).
     */
    public static String buildTemplateMemInfo(ExportTemplateVO exportTemplateVO, Map<Long, String> groupToNumMap, EpbsModelCache modelCache) {
        StringBuilder templateMemInfo = new StringBuilder();
        templateMemInfo.append(groupToNumMap.get(exportTemplateVO.getTemplateGroupId()));

        if (CollectionUtils.isNotEmpty(exportTemplateVO.getPageDimensionEntries())) {

            String dimPart = exportTemplateVO.getPageDimensionEntries()
                    .stream()
                    .map(pd -> {
                        StringBuilder builder = new StringBuilder();

                        // Resolved once per entry; it is null when the cache holds no model.
                        Long modelId = (modelCache.getModel() != null) ? ((ModelBean) modelCache.getModel()).getId() : null;

                        // Field-type page dimensions are shown with prefix F_ and the entry's own
                        // number; all others with prefix D_ and their dimension's number.
                        if (MergePageDimManagerService.isCreateTypeField(modelId, pd)) {
                            builder.append("F_").append(pd.getNumber());
                        } else {
                            builder.append("D_").append(pd.getDimension().getNumber());
                        }

                        // The member part is left out when the entry has no members, leaving just
                        // the prefixed number.
                        if (CollectionUtils.isNotEmpty(pd.getMembers())) {
                            builder.append("(");

                            // The view group number is added only when both the view and its group
                            // are found in the model cache.
                            ViewBean viewBean = modelCache.getView(pd.getDimension().getNumber(), pd.getViewNumber());
                            if (viewBean != null) {
                                ViewBean viewGroupBean = modelCache.getViewById(viewBean.getGroupId());
                                if (viewGroupBean != null) {
                                    builder.append(viewGroupBean.getNumber()).append(",");
                                }
                            }

                            String memberNumbers = pd.getMembers()
                                    .stream()
                                    .map(IParSonInfo::getNumber)
                                    .collect(Collectors.joining(","));

                            builder.append("[").append(memberNumbers).append("])");
                        }

                        return builder.toString();
                    })
                    .collect(Collectors.joining(","));

            templateMemInfo.append("(").append(dimPart).append(")");
        }
        return templateMemInfo.toString();
    }


    /**
     * With page dimension entries, each becomes Num(m1,m2) and the entries are joined by commas. A
     * member's range name follows its number unless its range is ONLY, so Entity holding A (ONLY)
     * and B with another range gives Entity(A,B plus that range's name).
     */
    public static void addRecordDimMemInfo(StringBuilder logInfo, ReportExportParamVO exportParamVO) {
        StringBuilder recordMemInfo = new StringBuilder();
        if (CollectionUtils.isNotEmpty(exportParamVO.getPageDimensionEntries())) {
            for (IPageDimensionEntry pageDimensionEntry : exportParamVO.getPageDimensionEntries()) {
                String dimNum = pageDimensionEntry.getDimension().getNumber();
                recordMemInfo.append(dimNum);
                recordMemInfo.append("(");
                boolean isFirst = true;
                for (IDimensionMember member : pageDimensionEntry.getMembers()) {
                    if (!isFirst) {//不是第一个元素才追加
                        recordMemInfo.append(",");
                    }
                    recordMemInfo.append(member.getNumber());
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(member.getScope());
                    if (rangeEnum != RangeEnum.ONLY) {
                        recordMemInfo.append(rangeEnum.getName());
                    }
                    isFirst = false;
                }
                recordMemInfo.append("),");
            }

            // Removes the comma left after the last entry; this branch runs only when there is at
            // least one entry, so the comma is always there.
            recordMemInfo.deleteCharAt(recordMemInfo.length() - 1);
        } else if (CollectionUtils.isNotEmpty(exportParamVO.getOneFileVOList())) {
            // Without entries, the text is built from the sheets instead. The main dimension lists
            // every distinct member across all sheets, while the other dimensions show only the
            // first sheet's member: sheets with Entity A and B and Period P1 give
            // Entity(A,B),Period(P1).
            String mainDim = exportParamVO.getExportContext().getMainDim();
            List<String> recordMembers = new ArrayList<>(16);
            List<String> mainDimMems = new ArrayList<>(16);

            // Held in an AtomicBoolean because it is changed inside nested lambdas.
            AtomicBoolean isFirst = new AtomicBoolean(true);
            exportParamVO.getOneFileVOList().forEach(oneFileVO -> oneFileVO.getOneReportSheetVOList().forEach(vo -> {
                vo.getRecordDimMemberMap().forEach((k, v) -> {
                    if (!k.equals(mainDim)) {
                        if (isFirst.get()) {
                            recordMembers.add(k + "(" + v.getNumber() + ")");
                        }
                    } else {
                        if (!mainDimMems.contains(v.getNumber())) {
                            mainDimMems.add(v.getNumber());
                        }
                    }
                });

                // Cleared after the first sheet, so members of non-main dimensions are taken from
                // that sheet only.
                isFirst.set(false);
            }));
            recordMemInfo.append(mainDim).append("(").append(String.join(",", mainDimMems)).append("),");
            // If there are no other dimensions, the comma after the main dimension's part remains
            // at the end.
            recordMemInfo.append(String.join(",", recordMembers));
        }

        logInfo.append("\n").append(ResManager.loadKDString("{维度成员范围} %s", "ExportTaskHelper_16", "epm-emr-business", recordMemInfo.toString()));

    }

    /**
     * Returns a pair of a multi-line description of the task's saved parameters and the task's
     * stored log. With no row, both parts are empty; with a row but no saved parameters, only the
     * log is filled.
     */
    public static Pair<String, String> getExportTaskInfo(long taskId) {
        StringBuilder logInfo = new StringBuilder();
        DynamicObject taskDyo = QueryServiceHelper.queryOne("emr_export_task",
                String.join(",", Lists.newArrayList("log", "exportparam", "totalreport")),
                new QFBuilder("id", "=", taskId).toArray());

        if (taskDyo != null) {
            String exportParam = taskDyo.getString("exportparam");
            int totalReport = taskDyo.getInt("totalreport");
            if (StringUtils.isNotEmpty(exportParam)) {
                ReportExportParamVO paramVO = (ReportExportParamVO) ObjectSerialUtil.deSerializedBytes(exportParam);
                ExportContext exportContext = paramVO.getExportContext();
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(exportContext.getModelId());
                // The model's show number is always the first line; this expects the model cache
                // to hold a model for the task's model id.
                logInfo.append(ResManager.loadKDString("{体系} %s", "ExportTaskHelper_11", "epm-emr-business", ((ModelBean) modelCache.getModel()).getShowNumber()));

                // The line is added when a scheme name is present, but what it prints is the
                // export scheme's number from the context.
                if (paramVO.getExportSchemeName() != null) {
                    logInfo.append("\n").append(ResManager.loadKDString("{导出方案} %s", "ExportTaskHelper_12", "epm-emr-business", exportContext.getExportSchemeNum()));
                }

                // The reporting scheme line is added only for a valid scheme id that still matches
                // a row.
                if (LongUtil.isvalidLong(exportContext.getRptSchemeId())) {
                    DynamicObject object = QueryServiceHelper.queryOne("emr_rptscheme", "number", new QFBuilder("id", "=", exportContext.getRptSchemeId()).toArray());
                    if (object != null) {
                        logInfo.append("\n").append(ResManager.loadKDString("{编报方案} %s", "ExportTaskHelper_13", "epm-emr-business", object.getString("number")));
                    }
                }

                addTemplateInfo(logInfo, paramVO);
                addRecordDimMemInfo(logInfo, paramVO);
                logInfo.append("\n").append(ResManager.loadKDString("{报表状态} %s", "ExportTaskHelper_17", "epm-emr-business", ReportStatusEnum.getReportStatusDesc(paramVO.getReportStatusEnums())));
                // The report data line always shows a dash.
                logInfo.append("\n").append(ResManager.loadKDString("{报表数据} %s", "ExportTaskHelper_18", "epm-emr-business", "-"));
                logInfo.append("\n").append(ResManager.loadKDString("{导出格式} %s", "ExportTaskHelper_19", "epm-emr-business", exportContext.getFileFormat().getSuffix()));
                logInfo.append("\n").append(exportContext.isNeedPackage() ? ResManager.loadKDString("{打包导出} 是", "ExportTaskHelper_20", "epm-emr-business") : ResManager.loadKDString("{打包导出} 否", "ExportTaskHelper_31", "epm-emr-business"));
                addFileOrSheetGroupInfo(logInfo, modelCache, paramVO, true);
                addFileOrSheetGroupInfo(logInfo, modelCache, paramVO, false);
                // Falls back to the YUAN unit name when no amount unit was chosen.
                logInfo.append("\n").append(ResManager.loadKDString("{金额单位} %s", "ExportTaskHelper_23", "epm-emr-business", exportContext.getAmountUnitEnum() != null ? exportContext.getAmountUnitEnum().getName() : AmountUnitEnum.YUAN.getName()));
                logInfo.append("\n").append(ResManager.loadKDString("{小数位精度处理} %s", "ExportTaskHelper_24", "epm-emr-business",
                        (exportContext.getScale() == 0 ? "-" : exportContext.getScale())));
                logInfo.append("\n").append(exportContext.isStyleSource() ? ResManager.loadKDString("{报表样式来源} 模板", "ExportTaskHelper_25", "epm-emr-business") : ResManager.loadKDString("{报表样式来源} 报表记录", "ExportTaskHelper_26", "epm-emr-business"));
                logInfo.append("\n").append(ResManager.loadKDString("{浮动成员显示方式} %s", "ExportTaskHelper_28", "epm-emr-business", getFloatMemberDisplayName(exportContext)));

                // The total is known only after startExportTask has recorded it, so tasks that
                // never got that far show no total line.
                if (totalReport != 0) {
                    logInfo.append("\n").append(ResManager.loadKDString("{报表总数} %s", "ExportTaskHelper_30", "epm-emr-business", totalReport));
                }
            }
        }

        return Pair.onePair(logInfo.toString(), taskDyo != null ? taskDyo.getString("log") : "");
    }

    /**
     * The chosen floating-member display mode's name, or a default label when none was chosen.
     */
    public static String getFloatMemberDisplayName(ExportContext ctx) {
        String displayName;
        if (ctx.getFloatMemberDisplayEnum() != null) {
            displayName = ctx.getFloatMemberDisplayEnum().getName();
        } else {
            displayName = ResManager.loadKDString("默认", "ExportTaskHelper_29", "epm-emr-business");
        }
        return displayName;
    }

    public static void addFileOrSheetGroupInfo(StringBuilder logInfo, EpbsModelCache modelCache,
                                               ReportExportParamVO paramVO, boolean isFile) {
        String info;
        // Without file settings, the file line shows the instant-export title, and the sheet line
        // shows a main dimension name, report name pattern. The name falls back to the main
        // dimension's number when the cache has no such dimension. With settings, both lines come
        // from the file-name preview.
        if (paramVO.getExportFileSettingVO() == null) {
            if (isFile) {
                info = getJobTitle(true);
            } else {
                DimensionBean dimensionBean = modelCache.getDimension(paramVO.getExportContext().getMainDim());
                String dimName = paramVO.getExportContext().getMainDim();
                if (dimensionBean != null) {
                    dimName = dimensionBean.getNameString();
                }
                info = ResManager.loadKDString("%1$s名称_%2$s名称", "ExportTaskHelper_33", "epm-emr-business",
                        dimName,
                        FileNameRuleNodeEnum.REPORT.getName());
            }
        } else {
            info = ReportExportHelper.getFileNamePreview(modelCache, paramVO.getExportFileSettingVO(), isFile);
        }

        // isFile only decides whether the text is labelled as the file line or the sheet line.
        if (isFile) {
            logInfo.append("\n").append(ResManager.loadKDString("{文件} %s", "ExportTaskHelper_21", "epm-emr-business", info));
        } else {
            logInfo.append("\n").append(ResManager.loadKDString("{sheet页} %s", "ExportTaskHelper_22", "epm-emr-business", info));
        }
    }
}
