/*
 * Imports data scheme control records with the base import behaviour unchanged. Unlike the data
 * adjustment scheme import, it does no id remapping of its own.
 */
package kd.epm.emr.business.rules.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class DataSchemeControlImportAction extends BaseImportAction {
    public DataSchemeControlImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }
}
