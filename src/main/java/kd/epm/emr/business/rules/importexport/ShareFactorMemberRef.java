/*
 * Reports which share factors in a model use any of a given set of dimension members. check loads
 * the number, name and factor of every share factor in the model. It then asks
 * RuleHelper.quoteField which of the members appear in the factor text and records one RefBean per
 * found member and factor. Any hit makes the result a failure carrying those beans; otherwise it
 * is a success.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

//分摊因子
public class ShareFactorMemberRef implements IMemberRef {

    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        QFilter[] filters = new QFilter("model", "=", modelId).toArray();
        //注意：查询字段新增后，请修改如下字段集合
        String selectField = "number,name,factor";
        String[] selectFields = selectField.split(",");
        List<RefBean> hasRefList = new ArrayList<>();
        DynamicObject[] factors = BusinessDataServiceHelper.load("emr_sharefactor_entity", selectField, filters);
        for (DynamicObject factor : factors) {
            for (String field : selectFields) {
                // Only the factor column is searched; number and name are loaded just to label
                // each RefBean.
                if ("factor".equals(field)) {
                    List<Long> quoteMembers = RuleHelper.quoteField(factor.getString(field), memberIds, "");
                    // A member quoted by two factors yields two beans, one naming each factor.
                    quoteMembers.forEach(memberId -> {
                        hasRefList.add(new RefBean(memberId, factor.getString("number"), factor.getString("name")));
                    });
                }
            }
        }

        // An empty list means no factor in the model quotes any of the members.
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            return MemberRefResult.fail(hasRefList);
        }
        return MemberRefResult.success();
    }


    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.SHAREFACTOR;
    }
}
