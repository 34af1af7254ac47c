/*
 * Exports report schemes using a scheme-specific filter from the EMR export context rather than
 * the plain model filter. It pairs them with EmrRptSchemeImportAction.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrRptSchemeImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 报告方案 导出
 */
public class EmrRptSchemeExportAction extends BaseExportAction {

    public EmrRptSchemeExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * getRptSchemeExportQFilter is only on EmrModelExportContext, hence the cast. The constructor
     * accepts nothing but that type, which the cast depends on.
     */
    @Override
    protected QFilter getExportQFilter() {
        return ((EmrModelExportContext) getExportContext()).getRptSchemeExportQFilter();
    }

    /**
     * The import side is cast the same way, to EmrModelImportContext, before the importer is built
     * with the rows.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrRptSchemeImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
