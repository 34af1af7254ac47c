// Stand-in for the host platform: imports the exported rows of the member entity into the target model.
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class MemberImportAction extends BaseImportAction {
    public MemberImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }

    @Override
    protected String[] getRefFields() {
        return new String[] {"dimension", "parent", "view", "refmember", "currency"};
    }

    /** Records the member's new id under its (new) dimension. */
    @Override
    protected void afterImport(DynamicObject oldDy, DynamicObject newDy) {
        getImportContext().getMemberOldNewIdMap(newDy.getLong("dimension")).put(oldDy.getLong("id"), newDy.getLong("id"));
    }
}
