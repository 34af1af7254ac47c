/*
 * Reports which of the given dimension members are used by a model's articulation checks. It reads
 * the left and right formula text of each check and parses out the V-formula calls. For each call
 * it compares every dotted dimension.member parameter against the candidate members. A matching
 * check is recorded once as a RefBean carrying its number and name, and any match turns the result
 * into a failure.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class ArticulationCheckMemberRef implements IMemberRef {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        // Only checks of this model are loaded; every returned row is scanned in the loop below.
        QFilter[] filters = new QFilter("model", QCP.equals, modelId).toArray();
        String selectField = "number,name,leftformula,rightformula";
        String[] fields = new String[]{"leftformula", "rightformula"};
        DynamicObjectCollection arts = QueryServiceHelper.query("emr_artcheck", selectField, filters);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        List<RefBean> refs = new ArrayList<>(10);
        // Holds the numbers of checks already reported, so each check number gives at most one
        // reference.
        Set<String> artNums = new HashSet<>(16);
        // The label lets the innermost loop jump straight to the next check after its first match.
        all:
        for (DynamicObject art : arts) {
            String artNum = art.getString("number");
            // Rows whose check number was already reported are skipped, so duplicate numbers do
            // not add a second reference.
            if (artNums.contains(artNum)) {
                continue;
            }
            for (String field : fields) {
                String formulaStr = art.getString(field);
                if (StringUtils.isEmpty(formulaStr)) {
                    continue;
                }
                // Extracts only the V-formula calls from the formula text; a formula with no such
                // call adds nothing.
                List<IFormula> vfs = ChkFormulaServiceHelper.getIFormulaList(formulaStr, VFormula.getVName());
                for (IFormula vf : vfs) {
                    List<?> params = vf.getParamList();
                    // A call needs more than two parameters to be examined. Parameter 0 names the
                    // business model, and the later ones may be dimension.member pairs: with three
                    // parameters, indexes 1 and 2 are both checked.
                    if (params.size() <= 2) {
                        continue;
                    }
                    BizModelBean bizModel = modelCache.getBizModelByNum(params.get(0).toString());
                    for (int i = 1; i < params.size(); i++) {
                        String param = params.get(i).toString();
                        // A parameter without a dot is not a dimension reference and is ignored.
                        int dotIndex = param.indexOf(".");
                        if (dotIndex >= 0) {
                            // The text before the first dot is resolved as a dimension of the
                            // business model; an unknown dimension is skipped.
                            IBizModelDim bizModelDim = bizModel.getBizModelDim(param.substring(0, dotIndex));
                            if (bizModelDim == null) {
                                continue;
                            }
                            //param = number.xx
                            String fieldMember = param.substring(dotIndex + 1);
                            for (Long memberId : memberIds) {
                                // Members are looked up in the cache of the dimension that was
                                // passed in, not the dimension named in the formula.
                                MemberBean member = EpbsMemberCacheHelper.get(modelId, dimensionId)
                                        .getMember(memberId);

                                //维度id、成员number一致
                                if (Objects.equals(member.getDimensionId(), bizModelDim.getDimensionId())
                                        && member.getNumber().equals(fieldMember)) {
                                    // Only the first member that matches is recorded for this
                                    // check. Other candidate members referenced by the same check
                                    // are not reported.
                                    refs.add(new RefBean(memberId, artNum, art.getString("name")));
                                    artNums.add(artNum);

                                    continue all;
                                }
                            }
                        }

                    }
                }
            }
        }
        // No matching check means the members are free to change, and success is returned.
        if (refs.isEmpty()) {
            return MemberRefResult.success();
        }
        return MemberRefResult.fail(refs);
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.ARTCHECK;
    }
}
