/*
 * Runs the inherited member import unchanged, with an EmrModelImportContext, the entity key and
 * the records to import.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.MemberImportAction;

public class EmrMemberImportAction extends MemberImportAction {
    public EmrMemberImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
}
