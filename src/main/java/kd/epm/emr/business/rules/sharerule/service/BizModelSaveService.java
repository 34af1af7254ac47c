/*
 * Saves a DataSet into a business model. It gathers all rows into an EmrModelCUDRequest for the
 * model and business-model IDs, adds the trace info and the increment flag, and passes the request
 * to the save helper. The increment flag is false unless setIncrement is called, as the
 * three-argument DataServiceFactory method does.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

/**
 * 数据保存服务
 */
public class BizModelSaveService implements DataSaveService {

    private final long modelId;

    private final long bizModelId;

    private boolean increment;

    public BizModelSaveService(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    @Override
    public void saveData(DataSet dataSet, TraceInfoParam traceInfoParam) {
        EmrModelCUDRequest request = new EmrModelCUDRequest(modelId, bizModelId);
        List<Row> rows = new ArrayList<>();
        // Every row is buffered in memory before the single save call.
        dataSet.iterator().forEachRemaining(rows::add);
        request.setRows(rows);
        request.setTraceInfo(traceInfoParam);
        request.setIncrement(isIncrement());
        EmrModelSaveServiceHelper.save(request);
    }
}
