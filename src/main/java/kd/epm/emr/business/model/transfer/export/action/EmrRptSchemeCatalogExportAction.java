/*
 * Exports report scheme catalog rows restricted by the export context's model filter. It names
 * EmrRptSchemeCatalogImportAction as the importer that takes them back.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrRptSchemeCatalogImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 报告方案目录 导出
 */
public class EmrRptSchemeCatalogExportAction extends BaseExportAction {
    public EmrRptSchemeCatalogExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Uses the same getQFilterByModel filter as the ReportDataCusSetting action, in place of
     * whatever BaseExportAction would apply.
     */
    @Override
    protected QFilter getExportQFilter() {
        return getExportContext().getQFilterByModel();
    }

    /**
     * Builds the importer from the cast import context, this entity key and the rows. A non-EMR
     * import context throws ClassCastException.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrRptSchemeCatalogImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
