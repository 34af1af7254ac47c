// Stand-in for the host platform: imports the exported rows of the member prop entity into the target model.
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class MemberPropImportAction extends BaseImportAction {
    public MemberPropImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }

    @Override
    protected String[] getRefFields() {
        return new String[] {"member", "property", "propvalue"};
    }
}
