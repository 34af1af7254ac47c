/*
 * Export action for members. MemberExportAction handles the export, and this subclass supplies
 * EmrMemberImportAction as the matching importer.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrMemberImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.MemberExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrMemberExportAction extends MemberExportAction {

    public EmrMemberExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Builds that importer from the import context cast to the EMR type, plus this action's entity
     * key and the rows to load. A mismatched context type throws.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrMemberImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
