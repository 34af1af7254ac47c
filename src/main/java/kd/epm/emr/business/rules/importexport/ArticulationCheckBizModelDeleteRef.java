/*
 * Decides whether a business model may be deleted by scanning the articulation check rules of its
 * domain within the model. Each rule's left and right formulas are parsed into V-formulas. The
 * check fails on the first formula whose first parameter names this business model, reporting that
 * rule's number and name; otherwise it succeeds.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.epbs.business.model.bizmodel.ref.BizModelRefResult;
import kd.epm.epbs.business.model.bizmodel.ref.IBizModelDeleteRef;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class ArticulationCheckBizModelDeleteRef implements IBizModelDeleteRef {

    private static final Log LOG = LogFactory.getLog(ArticulationCheckBizModelDeleteRef.class);

    @Override
    public BizModelRefResult check(long id, long modelId) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelById = epbsModelCache.getBizModelById(id);
        // Rules are stored against the business model's domain, not the model itself. So all rules
        // of the domain are fetched and then narrowed by what their formulas reference.
        Long businessId = bizModelById.getBizModelDomainId();

        QFilter[] filters = new QFilter("model", "=", modelId).and("businessmodel", "=", businessId).toArray();
        String selectField = "number,name,leftformula,rightformula";
        String[] fields = new String[]{"leftformula", "rightformula"};
        DynamicObjectCollection arts = QueryServiceHelper.query("emr_artcheck", selectField, filters);

        for (DynamicObject art : arts) {
            for (String field : fields) {
                // Empty formula sides are skipped before parsing.
                if (StringUtils.isNotEmpty(art.getString(field))) {
                    List<IFormula> vfs = ChkFormulaServiceHelper.getIFormulaList(art.getString(field), VFormula.getVName());
                    for (IFormula vf : vfs) {
                        // The first formula parameter is a business model number. It is resolved
                        // through the cache and compared by id with the model being deleted.
                        String modelNum = vf.getParamList().get(0).toString();
                        if (epbsModelCache.getBizModelByNum(modelNum).getId() == id) {
                            LOG.info("ArticulationCheckBizModelDeleteRef：" + id + "，number：" + art.getString("number"));
                            // Returns on the first match, so at most one referencing rule is
                            // reported.
                            return BizModelRefResult.fail(new RefBean(id,art.getString("number"),art.getString("name")));
                        }
                    }
                }
            }
        }

        return BizModelRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.ARTCHECK;
    }
}
