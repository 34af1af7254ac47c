/*
 * Imports rule tasks. After the base setup of each new row, ids are mapped with
 * RuleImportHelper.replaceRuleTaskId rather than the replaceId used for rules.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.utils.RuleImportHelper;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class RuleTaskImportAction extends BaseImportAction {
    public RuleTaskImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }
    @Override
    protected void setExtInfo(DynamicObject newDy) {
        // The base setup runs before the id replacement, so the helper works on a row the base has
        // already filled.
        super.setExtInfo(newDy);
        Map<Long, Long> allOldNewIdMap = getImportContext().getAllOldNewIdMap();
        RuleImportHelper.getInstance(newDy).replaceRuleTaskId(allOldNewIdMap);
    }

}
