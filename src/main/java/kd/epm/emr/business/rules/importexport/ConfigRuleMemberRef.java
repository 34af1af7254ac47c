/*
 * Finds which of the given dimension members are referenced by the configured rules of a model,
 * giving one RefBean for each distinct member and rule pair. RuleHelper scans the entry
 * expression, scope and owner-model fields of every rule. The hits are gathered as "member|ruleId"
 * keys to remove duplicates. Those keys are then turned back into messages through a map from rule
 * id to rule.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public class ConfigRuleMemberRef implements IMemberRef {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        QFilter[] filters = new QFilter("model", QCP.equals, modelId)
                .and("ruletype", QCP.in, Arrays.asList(RuleTypeEnum.CONFIG_CAL.getValue(),
                        RuleTypeEnum.CONFIG_PCCALC.getValue(),
                        RuleTypeEnum.CONFIG_SHARE.getValue(),
                        RuleTypeEnum.CONFIG_DERIVATION.getValue()))
                .toArray();
        String selectField = "id,number,name,ruletype,entryentity.segment_expression,entryentity.segment_commitexpression,entryentity.segment_scope,entryentity.segment_commitscope,entryentity.segment_ownermodel";
        String[] selectFields = selectField.split(",");
        DynamicObjectCollection rules = QueryServiceHelper.query("emr_rule_entity", selectField, filters);
        // The capacity is rules times members, which is the number of pairs if every member were
        // found in every row.
        List<RefBean> failedMembers = new ArrayList<>(rules.size() * memberIds.size());

        // Keys such as "1001|2002" join a member id and a rule id, so a member found in several
        // fields or rows of one rule is counted once.
        Set<String> uniqueKey = new HashSet<>();
        Map<String, DynamicObject> ruleMap = new HashMap<>();
        for (DynamicObject rule : rules) {
            // Keeps the first row for each rule id. Later rows with the same id still add their
            // hits but reuse that first row for the message.
            ruleMap.putIfAbsent(rule.getString("id"), rule);
            Set<Long> refMembers = new HashSet<>();
            String ruletype = rule.getString("ruletype");
            for (String field : selectFields) {
                if (!field.startsWith("entryentity.")) {
                    continue;
                }
                //判断字段引用了哪些成员
                refMembers.addAll(RuleHelper.quoteField(rule.getString(field), memberIds, ruletype));
            }
            refMembers.forEach(memberId -> uniqueKey.add(memberId + "|" + rule.getString("id")));
        }

        for (String uniqueKeyStr : uniqueKey) {
            // Splitting "1001|2002" gives member 1001 and rule 2002. The pipe is escaped because
            // split takes a regular expression.
            String[] uniqueKeyArr = uniqueKeyStr.split("\\|");
            DynamicObject rule = ruleMap.get(uniqueKeyArr[1]);
            String ruletype = rule.getString("ruletype");
            failedMembers.add(new RefBean(Long.parseLong(uniqueKeyArr[0]),
                    RuleUtil.getBizMsg(rule, RuleTypeEnum.getEnumFromValue(ruletype))));
        }

        // Any referenced member makes the result a failure that lists every pair; otherwise
        // success is returned.
        if (CollectionUtils.isNotEmpty(failedMembers)) {
            return MemberRefResult.fail(failedMembers);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.RULE;
    }
}
