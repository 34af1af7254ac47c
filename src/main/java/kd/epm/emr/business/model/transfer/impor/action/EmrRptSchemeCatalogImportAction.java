/*
 * Imports report scheme catalog records with the plain base behaviour and no field remapping,
 * using the model-specific import context for the given entity key.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrRptSchemeCatalogImportAction extends BaseImportAction {

    public EmrRptSchemeCatalogImportAction(EmrModelImportContext importContext
            , String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

}
