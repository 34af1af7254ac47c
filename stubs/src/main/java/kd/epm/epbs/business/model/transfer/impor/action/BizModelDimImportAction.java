// Stand-in for the host platform: imports the exported rows of the biz model dim entity into the target model.
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class BizModelDimImportAction extends BaseImportAction {
    public BizModelDimImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }

    @Override
    protected String[] getRefFields() {
        return new String[] {"businessdomain", "bizmodel", "dimension", "defaultmember"};
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        remapEntry(newDy, "dimviews", "view");
    }
}
