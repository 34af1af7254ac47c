/*
 * Imports articulation check records. After the base class has filled each new record, it rewrites
 * the check ids stored in that record using the old-to-new id map from the import context.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.utils.ArticulationCheckImportHelper;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class ArticulationCheckImportAction extends BaseImportAction {
    public ArticulationCheckImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);

        // The id map belongs to the shared import context, not to this action, and the helper
        // built around newDy applies it to the record in place.
        Map<Long, Long> allOldNewIdMap = this.getImportContext().getAllOldNewIdMap();
        ArticulationCheckImportHelper.getInstance(newDy)
                .replaceCheckId(allOldNewIdMap);
    }
}
