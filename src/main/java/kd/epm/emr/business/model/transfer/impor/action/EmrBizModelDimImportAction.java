/*
 * Adds no behaviour to the inherited business model dimension import; it only requires an
 * EmrModelImportContext alongside the entity key and records.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BizModelDimImportAction;

public class EmrBizModelDimImportAction extends BizModelDimImportAction {

    public EmrBizModelDimImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
