// Stand-in for the host platform: imports the exported rows of the relation field entity into the target model.
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class RelationFieldImportAction extends BaseImportAction {
    public RelationFieldImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }

    @Override
    protected String[] getRefFields() {
        return new String[] {"bizmodel", "dimension", "enumid", "reffield"};
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        remapEntry(newDy, "dimmembers", "view");
    }
}
