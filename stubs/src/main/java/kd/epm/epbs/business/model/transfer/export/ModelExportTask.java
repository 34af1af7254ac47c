// Stand-in for the host platform: the scheduled model export: exports the model (params: modelId) and reports the row counts.
package kd.epm.epbs.business.model.transfer.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class ModelExportTask<C extends ModelExportContext> extends AbstractTask {
    protected abstract ModelExportHandler<C> getModelExportHandler(Long srcModelId);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long modelId = Long.valueOf(String.valueOf(params.get("modelId")));
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObject[]> e : getModelExportHandler(modelId).export().entrySet()) {
            counts.put(e.getKey(), e.getValue().length);
        }
        feedbackCustomdata(counts);
        feedbackProgress(100);
    }
}
