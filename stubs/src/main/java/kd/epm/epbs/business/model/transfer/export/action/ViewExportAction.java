// Stand-in for the host platform: exports the rows of the view entity of the model.
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.ViewImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ViewExportAction extends BaseExportAction {
    public ViewExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects) {
        return new ViewImportAction(importContext, getEntityKey(), dynamicObjects);
    }
}
