/*
 * Adds no behaviour to the inherited base member import; it only narrows the context parameter to
 * EmrModelImportContext for the given entity key and records.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseMemberImportAction;

public class EmrBaseMemberImportAction extends BaseMemberImportAction {

    public EmrBaseMemberImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
