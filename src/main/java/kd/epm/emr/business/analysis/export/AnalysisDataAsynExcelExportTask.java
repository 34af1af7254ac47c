/*
 * Runs an analysis data export as an asynchronous task: execute builds an
 * AnalysisDataExportService from serialized parameters, wires progress reporting and stop checks
 * into it, runs exportExcel, and sends back either an error map or a result map. Progress
 * percentages from the service reach the task framework through a consumer, and the service polls
 * the task's stop flag through a supplier. getCustomResult also closes the service's query
 * session, and the shown path calls it only after exportExcel has returned.
 */
package kd.epm.emr.business.analysis.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.epbs.common.excel.AbstractAsynExcelExportTask;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class AnalysisDataAsynExcelExportTask extends AbstractAsynExcelExportTask {
    private Log log = LogFactory.getLog(AnalysisDataAsynExcelExportTask.class);
    // 导出服务类，因为要获取其中导出状态的变量，所以这里定义一个导出服务类变量
    private AbstractExcelExportService exportService;

    /**
     * Assembles the success payload: urls are the written files, isStop tells the front end
     * whether the user stopped the run, and overMaxDataTip is non-null only when the service
     * capped the row count.
     */
    @Override
    public Map<String, Object> getCustomResult(AbstractExcelExportService exportService, List<String> downFileUrls) {
        AnalysisDataExportService analysisExportService = (AnalysisDataExportService) exportService;
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("isStop", isStop());
        // 超过导出数据量上限，没有导出所有数据，返回数据量上限提示
        result.put("overMaxDataTip", analysisExportService == null ? null : analysisExportService.getOverMaxDataTip());
        result.put("urls", downFileUrls);
        log.info("EMR AnalysisDataAsynExcelExportTask getCustomResult success: " + JSONUtils.toString(result));
        // Runs after the result map is built, so the session is released only once no more pages
        // will be read.
        if(analysisExportService != null) EmrModelQueryServiceHelper.close(analysisExportService.getSessionId());
        return result;
    }

    /**
     * Expects param entries headerList and params holding serialized strings of a column list and
     * an IParamInfo; returns null when either is missing or when deserialization or construction
     * throws, and execute turns that null into a business exception.
     */
    @Override
    public AbstractExcelExportService initExportService(Map<String, Object> param) {
        AnalysisDataExportService service = null;
        try {
            // header列表
            Object headerListObj = param.get("headerList");
            // 查询参数
            Object paramsObj = param.get("params");
            if (headerListObj == null || paramsObj == null) {
                log.error("EMR AnalysisDataAsynExcelExportTask initExportService error: required parameters are null.");
                return service;
            }
            List<DataQueryColumnInfo> headerList = (List<DataQueryColumnInfo>) ObjectSerialUtil.deSerializedBytes(headerListObj.toString());
            IParamInfo params = (IParamInfo) ObjectSerialUtil.deSerializedBytes(paramsObj.toString());
            service = new AnalysisDataExportService(params, headerList);
            log.info("EMR AnalysisDataAsynExcelExportTask initExportService success.");
        } catch (Exception e) {
            log.error("EMR AnalysisDataAsynExcelExportTask initExportService fail :" + e);
        }
        return service;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) {
        exportService = initExportService(param);
        if (exportService == null) {
            log.error("EMR AnalysisDataAsynExcelExportTask execute() error, exportService are null.");
            throw new KDBizException(ResManager.loadKDString("导出服务类初始化失败。", "AnalysisDataAsynExcelExportTask_1", "epm-emr-business", new Object[0]));
        }
        // 导出进度，可向前台传递
        exportService.setTaskConsumer(percent -> {
            if (this.isStop()) {
                this.feedbackProgress((Integer) percent, ResManager.loadKDString("正在停止任务。", "AnalysisDataAsynExcelExportTask_2", "epm-emr-business", new Object[0]), null);
            } else {
                this.feedbackProgress((Integer) percent, ResManager.loadKDString("正在导出数据。", "AnalysisDataAsynExcelExportTask_3", "epm-emr-business", new Object[0]), null);
            }
        });
        feedbackProgress(0, ResManager.loadKDString("正在导出数据。", "AnalysisDataAsynExcelExportTask_4", "epm-emr-business", new Object[0]), null);
        // 可以实时获取该方法，以判断导出服务类是否需要中断
        exportService.setIsTaskStop(this::isStop);

        List<String> urls = new ArrayList<>(1);
        // Left empty on success; a non-empty map marks failure and replaces the normal result at
        // the end.
        Map<String, Object> errMap = new HashMap<>(1);
        try {
            // 调用导出方法
            urls = exportService.exportExcel();
        } catch (KDBizException kdBizException) {
            // 业务异常，直接返回前台异常信息。
            String errMessage = String.format(ResManager.loadKDString("导出失败，失败原因为：%s", "AnalysisDataAsynExcelExportTask_6", "epm-emr-business", new Object[0]), kdBizException.getMessage());
            errMap.put("success", false);
            errMap.put("errMessage", errMessage);
        } catch (Throwable e) {
            // 其它异常，只返回前台“详情请查看日志。”
            String errMessage = ResManager.loadKDString("导出失败，详情请查看日志。", "AnalysisDataAsynExcelExportTask_7", "epm-emr-business", new Object[0]);
            log.error("EMR AnalysisDataAsynExcelExportTask execute() error, exportService.exportExcel() fail:" + e);
            errMap.put("success", false);
            errMap.put("errMessage", errMessage);
        }
        // A stopped task is not reported as 100 percent complete, though the result map is still
        // sent below.
        if(!isStop()) {
            feedbackProgress(100, ResManager.loadKDString("导出完成。", "AnalysisDataAsynExcelExportTask_5", "epm-emr-business", new Object[0]), null);
        }
        feedbackCustomdata(MapUtils.isNotEmpty(errMap) ? errMap : getCustomResult(exportService, urls));
    }

}
