/*
 * Registers five member reference checkers of this module in the inherited static list
 * dimDeleteruleList during class initialization, extending the parent helper without overriding
 * any method.
 */
package kd.epm.emr.business.model.bizmodelref;

import kd.epm.emr.business.rules.importexport.ArticulationCheckBizModelErMemberRef;
import kd.epm.emr.business.rules.importexport.ConfigRuleBizModelErMemberRef;
import kd.epm.emr.business.rules.importexport.MappingRelationBizModelErMemberRef;
import kd.epm.emr.business.rules.importexport.ShareFactorBizModelErMemberRef;
import kd.epm.emr.business.template.service.TemplateBizModelErRef;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErRefHelper;

/**
 **********************************************
 * @program: epm-emr
 * @description: 业务模型成员引用帮助类
 **********************************************
 */
public class EmrBizModelRefHelper extends BizModelErRefHelper {
    static {
        // Entries appear only after this class has been initialized, in the order written here.
        dimDeleteruleList.add(new TemplateBizModelErRef());//模板
        dimDeleteruleList.add(new ConfigRuleBizModelErMemberRef());//制度配置
        dimDeleteruleList.add(new ShareFactorBizModelErMemberRef());//分摊规则

        dimDeleteruleList.add(new ArticulationCheckBizModelErMemberRef());//跨科目校验

        dimDeleteruleList.add(new MappingRelationBizModelErMemberRef());//对标表


    }
}
