/*
 * Base for services that compute numerator data for a share-rule factor from the factor model
 * given at construction; subclasses implement fetchNumeratorData, returning a map from group key
 * to keyed decimal values.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel;

public abstract class AbstractShareRuleFactorService {
    protected static final Log LOG = LogFactory.getLog(AbstractShareRuleFactorService.class);

    protected final ShareRuleFactorModel factorModel;
    public AbstractShareRuleFactorService(ShareRuleFactorModel factorModel){
        this.factorModel = factorModel;
    }

    public abstract Map<String, Map<String, BigDecimal>> fetchNumeratorData();
}
