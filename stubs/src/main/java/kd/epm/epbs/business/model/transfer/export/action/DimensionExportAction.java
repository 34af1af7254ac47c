// Stand-in for the host platform: exports the rows of the dimension entity of the model.
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.DimensionImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class DimensionExportAction extends BaseExportAction {
    public DimensionExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects) {
        return new DimensionImportAction(importContext, getEntityKey(), dynamicObjects);
    }
}
