/*
 * Runs the generic base import unchanged; unlike its siblings, it accepts any ModelContext rather
 * than only the model-specific import context.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrInvChangeTypeImportAction  extends BaseImportAction {
    public EmrInvChangeTypeImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);

    }
}
