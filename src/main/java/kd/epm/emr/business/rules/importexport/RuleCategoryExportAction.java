/*
 * Exports rule categories through the export base without a filter of its own. It supplies
 * RuleCategoryImportAction, built with the same entity key, to import the rows.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class RuleCategoryExportAction extends BaseExportAction{
    public RuleCategoryExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    /**
     * Receives the import context and the exported rows and passes both on unchanged.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new RuleCategoryImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }
}
