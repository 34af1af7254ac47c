/*
 * Exports share factor records within a model export and pairs them with
 * ShareRuleFactorImportAction.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 分摊因子导出
 *
 */
public class ShareRuleFactorExportAction extends BaseExportAction {

    public ShareRuleFactorExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }


    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        // The import side reuses this action's entity key, so the exported objects are read back
        // into the same entity.
        return new ShareRuleFactorImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }

}
