/*
 * Export action for member data. It pairs itself with the EMR import action for the same entity
 * key, so the exported rows can later be loaded by the matching importer.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrBaseMemberImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseMemberExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 成员数据 导出
 */
public class EmrBaseMemberExportAction extends BaseMemberExportAction {

    public EmrBaseMemberExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Builds the import counterpart from this action's entity key and the given rows. The import
     * context must be an EmrModelImportContext, or the cast throws ClassCastException.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrBaseMemberImportAction((EmrModelImportContext) modelImportContext, getEntityKey(), dynamicObjects);
    }
}
