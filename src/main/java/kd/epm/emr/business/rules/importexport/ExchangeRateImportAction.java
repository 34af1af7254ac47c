/*
 * Imports exchange rate records with the base import behaviour unchanged and no extra id
 * remapping.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ExchangeRateImportAction extends BaseImportAction {
    public ExchangeRateImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }
}
