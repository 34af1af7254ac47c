/*
 * Adds no behaviour to the inherited property value import; it only requires an
 * EmrModelImportContext for the given entity key and records.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.PropertyValueImportAction;

public class EmrPropertyValueImportAction extends PropertyValueImportAction {
    public EmrPropertyValueImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
