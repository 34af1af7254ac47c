/*
 * Exports enumeration items and names EmrEnumItemImportAction as the importer for them.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrEnumItemImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.EnumItemExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 枚举项 导出
 */
public class EmrEnumItemExportAction extends EnumItemExportAction {

    /**
     * Unlike most actions here, it accepts any ModelExportContext, not only the EMR one, since
     * nothing in it calls EMR-specific context methods.
     */
    public EmrEnumItemExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Only the import side is narrowed: the import context is cast to EmrModelImportContext before
     * it is handed over.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrEnumItemImportAction((EmrModelImportContext) modelImportContext, getEntityKey(), dynamicObjects);
    }

}
