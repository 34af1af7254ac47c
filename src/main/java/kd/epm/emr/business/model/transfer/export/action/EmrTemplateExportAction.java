/*
 * Exports templates filtered by the EMR context's template filter and names
 * EmrTemplateImportAction as their importer.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrTemplateImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 模板 导出
 */
public class EmrTemplateExportAction extends BaseExportAction {

    public EmrTemplateExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Swaps the inherited filter for getTemplateQFilter, which requires casting the export context
     * to EmrModelExportContext. The constructor only takes that type.
     */
    @Override
    protected QFilter getExportQFilter() {
        return ((EmrModelExportContext) getExportContext()).getTemplateQFilter();
    }

    /**
     * The caller's import context is cast to EmrModelImportContext and passed on with the entity
     * key and rows. Another context type throws ClassCastException.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrTemplateImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }

}
