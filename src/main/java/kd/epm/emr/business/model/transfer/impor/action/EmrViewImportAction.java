/*
 * Imports dimension view rows with the behavior inherited from ViewImportAction unchanged, only
 * narrowing the constructor's context type to EmrModelImportContext.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.ViewImportAction;

public class EmrViewImportAction extends ViewImportAction {
    public EmrViewImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
