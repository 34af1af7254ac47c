/*
 * Adds five reference checkers of this module to the inherited static list dimDeleteruleList once,
 * when the class is first initialized, so the parent helper's logic sees them.
 */
package kd.epm.emr.business.model.bizmodelref;

import kd.epm.emr.business.rules.importexport.ArticulationCheckBizDomainDeleteRef;
import kd.epm.emr.business.rules.importexport.ConfigRuleBizDomainDeleteRef;
import kd.epm.emr.business.rules.importexport.ExchangeRateBizDomainDeleteRef;
import kd.epm.emr.business.rules.importexport.ShareFactorBizDomainDeleteRef;
import kd.epm.emr.business.template.service.TemplateBizDomainErRef;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainDeleteRefHelper;

/**
 **********************************************
 * @program: epm-emr
 * @description:
 **********************************************
 */
public class EmrBizDomainDeleteRefHelper extends BizDomainDeleteRefHelper {
    static {
        // Entries exist only after this class has been initialized, and they sit in the list in
        // the order they are added here.
        dimDeleteruleList.add(new TemplateBizDomainErRef());//模板
        dimDeleteruleList.add(new ConfigRuleBizDomainDeleteRef());//制度配置
        dimDeleteruleList.add(new ShareFactorBizDomainDeleteRef());//规则分配配置
        dimDeleteruleList.add(new ExchangeRateBizDomainDeleteRef());//汇率

        dimDeleteruleList.add(new ArticulationCheckBizDomainDeleteRef());//勾稽
    }
}
