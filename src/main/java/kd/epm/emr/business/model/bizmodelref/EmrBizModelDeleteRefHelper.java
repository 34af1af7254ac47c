/*
 * Adds four business-model reference checkers of this module to the inherited static list
 * dimDeleteruleList during class initialization, so the parent helper includes them; nothing else
 * is overridden.
 */
package kd.epm.emr.business.model.bizmodelref;

import kd.epm.emr.business.rules.importexport.ArticulationCheckBizModelDeleteRef;
import kd.epm.emr.business.rules.importexport.ConfigRuleBizModelDeleteRef;
import kd.epm.emr.business.rules.importexport.ShareFactorBizModelDeleteRef;
import kd.epm.emr.business.template.service.EmrBizModelDeleteRef;
import kd.epm.epbs.business.model.bizmodel.ref.BizModelDeleteRefHelper;

/**
 * @功能 业务模型 删除校验助手
 */
public class EmrBizModelDeleteRefHelper extends BizModelDeleteRefHelper {

    static {
        // The static block runs once per class load, so these entries are not added twice by this
        // class.
        dimDeleteruleList.add(new EmrBizModelDeleteRef());//经济模型
        dimDeleteruleList.add(new ConfigRuleBizModelDeleteRef());//制度参数配置
        dimDeleteruleList.add(new ShareFactorBizModelDeleteRef());//分摊基数底稿
        dimDeleteruleList.add(new ArticulationCheckBizModelDeleteRef());//勾稽
    }
}
