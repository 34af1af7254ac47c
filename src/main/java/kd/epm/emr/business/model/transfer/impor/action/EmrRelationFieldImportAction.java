/*
 * Adds no behaviour to the inherited relation field import; it only requires an
 * EmrModelImportContext for the given entity key and records.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.RelationFieldImportAction;

public class EmrRelationFieldImportAction extends RelationFieldImportAction {
    public EmrRelationFieldImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
