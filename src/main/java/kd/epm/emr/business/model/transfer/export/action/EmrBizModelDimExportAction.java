/*
 * Export action for business-model dimension rows. Beyond what BizModelDimExportAction does, it
 * only names EmrBizModelDimImportAction as the importer that will receive those rows.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrBizModelDimImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BizModelDimExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrBizModelDimExportAction extends BizModelDimExportAction {

    public EmrBizModelDimExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Hands the importer this action's entity key so both sides work on the same entity. Passing a
     * ModelImportContext that is not an EmrModelImportContext fails with ClassCastException.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrBizModelDimImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
