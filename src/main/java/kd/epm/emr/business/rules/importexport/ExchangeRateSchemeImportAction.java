/*
 * Imports exchange-rate scheme rows with the base import behaviour unchanged. The constructor only
 * forwards the context, entity key and exported rows.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ExchangeRateSchemeImportAction extends BaseImportAction {
    public ExchangeRateSchemeImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }
}
