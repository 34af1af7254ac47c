/*
 * Adds all preset rule category ids to the inherited static `fixIdSet` once, when this import
 * context class is initialised.
 */
package kd.epm.emr.business.model.transfer.context;

import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public class EmrModelImportContext extends ModelImportContext {

    static {
        fixIdSet.addAll(EmrRuleConstant.ALL_PRESET_RULE_CATEGORY_ID);
    }

    public EmrModelImportContext(long modelId) {
        super(modelId);
    }
}
