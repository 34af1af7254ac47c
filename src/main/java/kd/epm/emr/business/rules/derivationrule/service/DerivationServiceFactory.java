/*
 * Picks the derivation service for a type string. The associate value returns the associate-mode
 * service and the mapping value returns the mapping-mode service. Any other value, null included,
 * returns the condition-mode service.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import kd.epm.emr.business.rules.derivationrule.enums.DerivationTypeEnum;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExecuteParameter;

public class DerivationServiceFactory {

    public static IDerivationService<DerivationExecuteParameter> getDerivationService(String derivationType) {
        if (DerivationTypeEnum.ASSOCIATE.getValue().equals(derivationType)) {
            return DerivationAssociateModeService.getInstance();
        } else if (DerivationTypeEnum.MAPPING.getValue().equals(derivationType)) {
            return DerivationMappingModeService.getInstance();
        }
        return DerivationConditionModeService.getInstance();
    }
}
