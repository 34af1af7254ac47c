/*
 * Exports exchange rate records that belong to the current model and, on import, hands the rows to
 * ExchangeRateImportAction.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ExchangeRateExportAction extends BaseExportAction {
    public ExchangeRateExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new ExchangeRateImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }

    @Override
    protected QFilter getExportQFilter() {
        // The filter goes through the rate scheme reference, so a rate is exported when its
        // scheme's model is the current model, not according to a model field on the rate itself.
        return new QFilter("ratescheme.model", "=", getModelId());
    }
}
