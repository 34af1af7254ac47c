/*
 * Imports rule category rows with the base import behaviour unchanged. The constructor only
 * forwards the context, entity key and rows.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class RuleCategoryImportAction extends BaseImportAction{
    public RuleCategoryImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }
}
