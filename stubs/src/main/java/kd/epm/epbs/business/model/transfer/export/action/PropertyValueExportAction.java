// Stand-in for the host platform: exports the rows of the property value entity of the model.
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.PropertyValueImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class PropertyValueExportAction extends BaseExportAction {
    public PropertyValueExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects) {
        return new PropertyValueImportAction(importContext, getEntityKey(), dynamicObjects);
    }
}
