/*
 * Exports the rule assignment templates of the current model, selected through the model of the
 * rule each template belongs to. It supplies RuleAssignTemplateImportAction to import the exported
 * rows.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 规则分配模板导出action
 */
public class RuleAssignTemplateExportAction extends BaseExportAction {
    public RuleAssignTemplateExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    /**
     * The filter goes through the rule reference, so only templates whose rule belongs to the
     * exported model are exported.
     */
    @Override
    protected QFilter getExportQFilter() {
        return new QFilter("rule.model", "=", getModelId());
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new RuleAssignTemplateImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }
}
