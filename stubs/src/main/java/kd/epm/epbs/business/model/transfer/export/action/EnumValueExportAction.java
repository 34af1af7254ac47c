// Stand-in for the host platform: exports the rows of the enum value entity of the model.
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.EnumValueImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class EnumValueExportAction extends BaseExportAction {
    public EnumValueExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext importContext, DynamicObject[] dynamicObjects) {
        return new EnumValueImportAction(importContext, getEntityKey(), dynamicObjects);
    }
}
