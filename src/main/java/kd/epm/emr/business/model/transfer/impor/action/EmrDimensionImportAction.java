/*
 * Runs the inherited dimension import unchanged, taking an EmrModelImportContext together with the
 * entity key and the records to import.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.DimensionImportAction;

/**
 * @see DimensionImportAction
 */
public class EmrDimensionImportAction extends DimensionImportAction {

    public EmrDimensionImportAction(EmrModelImportContext importContext, String entityKey,
                                 DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

}
