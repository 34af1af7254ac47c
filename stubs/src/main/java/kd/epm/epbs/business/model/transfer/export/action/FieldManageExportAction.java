// Stand-in for the host platform: exports the rows of the field manage entity of the model.
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class FieldManageExportAction extends BaseExportAction {
    public FieldManageExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects) {
        return new BaseImportAction(importContext, getEntityKey(), dynamicObjects);
    }
}
