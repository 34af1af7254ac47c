/*
 * Reports whether a business model field is referenced by articulation check rules stored against
 * that business model in the model. Left and right formulas are parsed into V-formulas. Only
 * formulas whose first parameter equals the business model's number are examined. It returns true
 * when the second parameter equals the field number, or when any later parameter's text before its
 * first dot equals it. Otherwise it returns false.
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
import kd.epm.epbs.business.model.bizmodel.er.IBizModelErMemberRef;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class ArticulationCheckBizModelErMemberRef implements IBizModelErMemberRef {
    private static final Log LOG = LogFactory.getLog(ArticulationCheckBizModelErMemberRef.class);
    @Override
    public Boolean check(long modelId, long bizModel, long filedId, boolean checkRangeRef) {
        QFilter[] filters = new QFilter("model", "=", modelId).and("businessmodel", "=", bizModel).toArray();
        String selectField = "number,name,leftformula,rightformula";
        String[] fields = new String[]{"leftformula", "rightformula"};
        DynamicObjectCollection arts = QueryServiceHelper.query("emr_artcheck", selectField, filters);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModel);
        // The field id is turned into its number, since formulas refer to fields by number.
        String number = bizModelBean.getBizModelDim(filedId).getNumber();

        for (DynamicObject art : arts) {
            for (String field : fields) {
                if (StringUtils.isNotEmpty(art.getString(field))) {
                    List<IFormula> vfs = ChkFormulaServiceHelper.getIFormulaList(art.getString(field), VFormula.getVName());
                    for (IFormula vf : vfs) {
                        String modelNum = vf.getParamList().get(0).toString();
                        // Unlike the delete check, the business model is matched here by number
                        // rather than by id.
                        if (modelNum.equals(bizModelBean.getNumber())) {
                            String fieldNum = vf.getParamList().get(1).toString();
                            // The second parameter names the field that the formula reads.
                            if (fieldNum.equals(number)) {
                                LOG.info("ArticulationCheckBizModelErMemberRef：" + filedId + "，fieldNum：" + fieldNum);
                                return true;
                            }

                            // Later parameters are read as "field.value" pairs and matched on the
                            // part before the first dot. Example: "entity.E001" has its dot at
                            // index 6, giving "entity", which matches field number "entity".
                            // Parameters without a dot never match.
                            if (vf.getParamList().size() > 2) {
                                for (int i = 2; i < vf.getParamList().size(); ++i) {
                                    int index = vf.getParamList().get(i).toString().indexOf(".");
                                    if (index > -1 && vf.getParamList().get(i).toString().substring(0,index).equals(number)) {
                                        LOG.info("ArticulationCheckBizModelErMemberRef：" + filedId + "，fieldNum：" + fieldNum);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.ARTCHECK;
    }
}
