/*
 * Runs the inherited enumeration item import unchanged, with an EmrModelImportContext, the entity
 * key and the records to import.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.EnumItemImportAction;

public class EmrEnumItemImportAction extends EnumItemImportAction {
    public EmrEnumItemImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
