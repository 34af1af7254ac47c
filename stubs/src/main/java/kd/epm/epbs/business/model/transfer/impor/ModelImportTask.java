// Stand-in for the host platform: the scheduled model import: copies the source model (params: srcModelId) into the target model
// (params: tarModelId).
package kd.epm.epbs.business.model.transfer.impor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public abstract class ModelImportTask<E extends ModelExportContext, C extends ModelImportContext> extends AbstractTask {
    protected abstract ModelImportHandler<C> getModelImportHandler(Long tarModelId);

    protected abstract ModelExportHandler<E> getModelExportHandler(Long srcModelId);

    protected void finishModelImport(Long tarModelId) {
        EpbsModelCacheHelper.invalidateModelKeyById(tarModelId);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long src = Long.valueOf(String.valueOf(params.get("srcModelId")));
        Long tar = Long.valueOf(String.valueOf(params.get("tarModelId")));
        getModelImportHandler(tar).importFrom(getModelExportHandler(src));
        finishModelImport(tar);
        feedbackProgress(100);
    }
}
