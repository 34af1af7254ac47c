/*
 * Exports relation fields with RelationFieldExportAction's own logic and pairs them with
 * EmrRelationFieldImportAction for loading on the other side.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrRelationFieldImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.RelationFieldExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrRelationFieldExportAction extends RelationFieldExportAction {

    public EmrRelationFieldExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Creates that importer on each call from the caller's import context cast to the EMR type,
     * this action's entity key and the exported rows. A non-EMR context fails the cast.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrRelationFieldImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
