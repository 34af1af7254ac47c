/*
 * Exports enumeration values and links them to EmrEnumValueImportAction, which receives the same
 * entity key and rows on import.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrEnumValueImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.EnumValueExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 枚举值 导出
 */
public class EmrEnumValueExportAction extends EnumValueExportAction {

    /**
     * Accepts the general ModelExportContext, so a non-EMR export context is allowed here.
     */
    public EmrEnumValueExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * The import context, in contrast, must be an EmrModelImportContext; any other subtype makes
     * the cast throw ClassCastException.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrEnumValueImportAction((EmrModelImportContext) modelImportContext, getEntityKey(), dynamicObjects);
    }

}
