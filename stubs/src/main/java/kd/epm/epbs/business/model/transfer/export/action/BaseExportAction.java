// Stand-in for the host platform: exports the rows of one entity of a model, and names the import action that reads them back.
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class BaseExportAction {
    private final ModelExportContext exportContext;
    private final String entityKey;

    public BaseExportAction(ModelExportContext exportContext, String entityKey) {
        this.exportContext = exportContext;
        this.entityKey = entityKey;
    }

    public ModelExportContext getExportContext() {
        return exportContext;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public long getModelId() {
        return exportContext.getModelId();
    }

    /** Which rows to export; the model's rows unless a subclass says otherwise (null: none). */
    protected QFilter getExportQFilter() {
        return exportContext.getQFilterByModel();
    }

    public DynamicObject[] exportData() {
        QFilter filter = getExportQFilter();
        if (filter == null || entityKey == null) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(entityKey, "*", new QFilter[] {filter});
    }

    public BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects) {
        return new BaseImportAction(importContext, entityKey, dynamicObjects);
    }
}
