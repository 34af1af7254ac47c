// Stand-in for the host platform: a background task that runs an Excel export and reports its custom result.
package kd.epm.epbs.common.excel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public abstract class AbstractAsynExcelExportTask extends AbstractTask {
    public abstract AbstractExcelExportService initExportService(Map<String, Object> param);

    /** Reports success, whether the task was stopped and the file URLs. */
    public Map<String, Object> getCustomResult(AbstractExcelExportService exportService, List<String> downFileUrls) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("isStop", isStop());
        result.put("urls", downFileUrls);
        return result;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) {
        AbstractExcelExportService service = initExportService(param);
        service.setTaskConsumer(p -> feedbackProgress((Integer) p));
        service.setIsTaskStop(this::isStop);
        feedbackProgress(0);
        List<String> urls = service.exportExcel();
        feedbackCustomdata(getCustomResult(service, urls));
    }
}
