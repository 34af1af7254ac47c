/*
 * Supplies the EMR handler to the generic export task: for each source model id it is asked for,
 * it builds a fresh export context and a new handler around it, so no state carries over between
 * calls.
 */
package kd.epm.emr.business.model.transfer.export;

import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.ModelExportTask;

public class EmrModelExportTask extends ModelExportTask<EmrModelExportContext> {

    @Override
    protected ModelExportHandler<EmrModelExportContext> getModelExportHandler(Long srcModelId) {
        return new EmrModelExportHandler(new EmrModelExportContext(srcModelId));
    }
}
