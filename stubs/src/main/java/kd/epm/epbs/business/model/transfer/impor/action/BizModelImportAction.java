// Stand-in for the host platform: imports the exported rows of the biz model entity into the target model.
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class BizModelImportAction extends BaseImportAction {
    public BizModelImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }

    @Override
    protected String[] getRefFields() {
        return new String[] {"businessdomainid"};
    }
}
