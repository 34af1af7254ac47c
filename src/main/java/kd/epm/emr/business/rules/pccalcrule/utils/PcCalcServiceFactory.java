/*
 * Picks the translation service for a rule model by its kind: Mddx is checked first, then
 * multi-model, and otherwise the ORM-based service is used.
 */
package kd.epm.emr.business.rules.pccalcrule.utils;

import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.emr.business.rules.pccalcrule.service.MddxOlapModelPcCalcService;
import kd.epm.emr.business.rules.pccalcrule.service.OlapModelPcCalcService;
import kd.epm.emr.business.rules.pccalcrule.service.OrmModelPcCalcService;
import kd.epm.emr.business.rules.pccalcrule.service.PcCalcService;

public class PcCalcServiceFactory {

    private PcCalcServiceFactory() {
    }

    /**
     * Order settles overlap: a model reporting both isMddx and isMultiModel gets the Mddx service.
     */
    public static PcCalcService getPcCalcService(PcCalcRuleModel pcCalcRuleModel) {
        if (pcCalcRuleModel.isMddx()) {
            return new MddxOlapModelPcCalcService(pcCalcRuleModel);
        } else if (pcCalcRuleModel.isMultiModel()) {
            return new OlapModelPcCalcService(pcCalcRuleModel);
        } else {
            return new OrmModelPcCalcService(pcCalcRuleModel);
        }
    }
}
