/*
 * Imports template catalog rows entirely through inherited BaseImportAction behavior, adding no id
 * remapping beyond what the base constructor receives.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrTemplateCatalogImportAction extends BaseImportAction {
    public EmrTemplateCatalogImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
