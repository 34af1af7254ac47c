/*
 * Adds this module's two business-domain dimension reference checkers to the inherited static list
 * dimDeleteruleList once, when the class is first initialized; the parent's logic works on that
 * list.
 */
package kd.epm.emr.business.model.bizmodelref;

import kd.epm.emr.business.template.service.RuleTaskBizDomainDimErRef;
import kd.epm.emr.business.template.service.TemplateBizDomainDimErRef;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainDimDeleteRefHelper;

/**
 **********************************************
 * @program: epm-emr
 * @description:
 **********************************************
 */
public class EmrBizDomainDimDeleteRefHelper extends BizDomainDimDeleteRefHelper {
    static {
        dimDeleteruleList.add(new TemplateBizDomainDimErRef());//模板
        dimDeleteruleList.add(new RuleTaskBizDomainDimErRef());//制度任务
    }
}
