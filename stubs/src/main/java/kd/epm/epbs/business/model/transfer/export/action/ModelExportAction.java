// Stand-in for the host platform: exports the rows of the model entity of the model.
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.ModelImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ModelExportAction extends BaseExportAction {
    public ModelExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /** The model's own row. */
    @Override
    protected QFilter getExportQFilter() {
        return new QFilter("id", "=", getModelId());
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects) {
        return new ModelImportAction(importContext, getEntityKey(), dynamicObjects);
    }
}
