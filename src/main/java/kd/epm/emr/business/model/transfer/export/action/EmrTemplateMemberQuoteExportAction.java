/*
 * Exports records for the given entity key, limited to the filter that the export context builds
 * for template member quotes. It also pairs the export with a matching import action. The
 * inherited export action calls getExportQFilter to select rows and getImportAction to read them
 * back.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrTemplateMemberQuoteImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EmrTemplateMemberQuoteExportAction extends BaseExportAction {

    public EmrTemplateMemberQuoteExportAction(EmrModelExportContext exportContext,
                                              String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    protected QFilter getExportQFilter() {
        // The cast relies on the constructor, which only accepts an EmrModelExportContext.
        return ((EmrModelExportContext) getExportContext()).getTemplateMemberQuoteQFilter();
    }

    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrTemplateMemberQuoteImportAction((EmrModelImportContext) modelImportContext,
                getEntityKey(), dynamicObjects);
    }

}
