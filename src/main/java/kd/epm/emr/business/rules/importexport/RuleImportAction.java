/*
 * Imports rules. Once the base has set up each new row, RuleImportHelper rewrites the ids it holds
 * through the import context's old-to-new id map.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.utils.RuleImportHelper;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class RuleImportAction extends BaseImportAction {
    public RuleImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }
    @Override
    protected void setExtInfo(DynamicObject newDy) {
        // Calling the base first keeps its default setup, and the id replacement then works on
        // that prepared row.
        super.setExtInfo(newDy);
        Map<Long, Long> allOldNewIdMap = getImportContext().getAllOldNewIdMap();
        RuleImportHelper.getInstance(newDy).replaceId(allOldNewIdMap);
    }
}
