/*
 * Imports share factor records and, in setExtInfo, rewrites the ids each new record carries from
 * the source model to those created in the target.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.utils.RuleImportHelper;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 分摊因子导入
 *
 */
public class ShareRuleFactorImportAction extends BaseImportAction {

    public ShareRuleFactorImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        // The base class fills its own data first.
        super.setExtInfo(newDy);
        // The same old-to-new id map then remaps the dimension field, the member ids and the data
        // range, one RuleImportHelper call each.
        Map<Long, Long> allOldNewIdMap = getImportContext().getAllOldNewIdMap();
        RuleImportHelper.getInstance(newDy).replaceShareFactorDimField(allOldNewIdMap);
        RuleImportHelper.getInstance(newDy).replaceShareFactorMemberId(allOldNewIdMap);
        RuleImportHelper.getInstance(newDy).replaceShareFactorDataRange(allOldNewIdMap);
    }


}
