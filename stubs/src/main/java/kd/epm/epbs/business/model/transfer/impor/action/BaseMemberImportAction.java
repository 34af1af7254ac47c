// Stand-in for the host platform: imports the exported rows of the base member entity into the target model.
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class BaseMemberImportAction extends BaseImportAction {
    public BaseMemberImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }

    @Override
    protected String[] getRefFields() {
        return new String[] {"member", "dimension"};
    }
}
