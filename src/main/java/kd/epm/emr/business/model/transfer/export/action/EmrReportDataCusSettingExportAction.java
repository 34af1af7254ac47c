/*
 * Exports the ReportDataCusSetting entity's rows and limits them to the current model through the
 * context's model filter. It pairs them with EmrReportDataCusSettingImportAction for import.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrReportDataCusSettingImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrReportDataCusSettingExportAction extends BaseExportAction {
    public EmrReportDataCusSettingExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Replaces the filter inherited from BaseExportAction with the one from getQFilterByModel. No
     * cast is needed, because that method is reachable on the context type that getExportContext
     * returns.
     */
    @Override
    protected QFilter getExportQFilter() {
        return getExportContext().getQFilterByModel();
    }

    /**
     * The import context has to be an EmrModelImportContext, or the cast throws.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrReportDataCusSettingImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}
