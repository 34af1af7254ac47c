/*
 * A scheduled job that exports the files an export task lists in its parameters and returns the
 * outcome as the job's custom data. It builds one MultiFileExportService over all planned files.
 * It relays the job's progress and stop requests into that service while it runs. A KDException
 * from planning or exporting becomes a "message" entry instead of failing the job.
 */
package kd.epm.emr.formplugin.report.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.service.MultiFileExportService;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * The job that ExportTaskHelper.publishExportTask starts (custom param "export_task_param" = task id): plans the
 * files and sheets of the task, exports them, and hands back {"data": urls, "export_file_ids": ids} or {"message": error}
 * as the job's result, which ExportTaskHelper.exportCloseCallBack reads.
 */
public class EmrReportExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The export result, or the error message, is collected here so a single feedback call at
        // the end always reports it.
        Map<String, Object> result = new HashMap<>(4);
        try {
            List<OneFileVO> files = ExportTaskHelper.getOneFileVOList(params);
            // With no files planned, the job still completes and feeds back an empty map.
            if (CollectionUtils.isNotEmpty(files)) {
                MultiFileExportService service = new MultiFileExportService(files);
                service.setProgress((stop, percent) -> {
                    // A stop request on the job is checked on every progress tick and forwarded to
                    // the service, which ends the export early.
                    if (isStop()) {
                        service.stop();
                    }
                    feedbackProgress(percent);
                });
                service.exportReport();
                result.putAll(service.getExportResult());
            }
        } catch (KDException e) {
            // startExportTask has already stopped the task and written the reason to its log
            result.put("message", e.getMessage());
        }
        // Reached on success, on an empty plan and after a caught KDException, so the caller
        // always gets custom data to read.
        feedbackCustomdata(result);
    }
}
