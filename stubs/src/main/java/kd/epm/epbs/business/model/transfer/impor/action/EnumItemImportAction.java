// Stand-in for the host platform: imports the exported rows of the enum item entity into the target model.
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class EnumItemImportAction extends BaseImportAction {
    public EnumItemImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }
}
