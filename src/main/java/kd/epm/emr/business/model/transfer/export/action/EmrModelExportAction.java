/*
 * Export action for the model record itself. It reuses ModelExportAction and names
 * EmrModelImportAction as the importer for the exported rows.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrModelImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.ModelExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 模型 导出
 *
 */
public class EmrModelExportAction extends ModelExportAction {
    public EmrModelExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * The import context is narrowed to EmrModelImportContext and passed on with this action's
     * entity key and the rows. A different context type throws on the cast.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrModelImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
