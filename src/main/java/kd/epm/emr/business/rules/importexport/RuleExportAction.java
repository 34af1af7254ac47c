/*
 * Exports rules through the export base without a filter of its own. It supplies RuleImportAction
 * to import the exported rows.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class RuleExportAction extends BaseExportAction {
    public RuleExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }
    /**
     * Ids held in each rule are remapped on the import side, in RuleImportAction.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new RuleImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }
}
