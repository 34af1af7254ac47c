/*
 * Tells whether a business model field is referenced by any configured rule of a model. The field
 * id is first converted into a dimension id through RuleUtil. Each rule's entry expression and
 * scope text, in both the debug and the committed version, is then searched for that id, and the
 * first hit answers true.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.model.bizmodel.er.IBizModelErMemberRef;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * 校验业务模型字段是否被配置规则引用
 */
public class ConfigRuleBizModelErMemberRef implements IBizModelErMemberRef {

    private static final Log LOG = LogFactory.getLog(ConfigRuleBizModelErMemberRef.class);

    @Override
    public Boolean check(long modelId, long bizModel, long filedId, boolean checkRangeRef) {
        QFilter[] filters = new QFilter("model", QCP.equals, modelId)
                .and("ruletype", QCP.in, Arrays.asList(RuleTypeEnum.CONFIG_CAL.getValue(),
                        RuleTypeEnum.CONFIG_PCCALC.getValue(),
                        RuleTypeEnum.CONFIG_SHARE.getValue(),
                        RuleTypeEnum.CONFIG_DERIVATION.getValue()))
                .toArray();
        // Unlike the model delete check, the owner-model column is not selected here, so it is
        // never searched.
        String selectField = "ruletype,entryentity.segment_expression,entryentity.segment_commitexpression,entryentity.segment_scope,entryentity.segment_commitscope";
        String[] selectFields = selectField.split(",");

        // Rules are matched against this converted id, while the log lines print the original
        // field id.
        long newFiledId = RuleUtil.getDimensionIdByFieldId(modelId, bizModel, filedId);
        DynamicObjectCollection rules = QueryServiceHelper.query("emr_rule_entity", selectField, filters);
        for (DynamicObject rule : rules) {
            for (String field : selectFields) {
                if (!field.startsWith("entryentity.")) {
                    continue;
                }
                String ruletype = rule.getString("ruletype");
                // RuleHelper interprets the field text according to the rule type before it looks
                // for the id.
                boolean quoted = RuleHelper.quoteField(rule.getString(field), newFiledId + "", ruletype);
                if (quoted) {
                    // "commit" in the field name marks the committed version of the rule;
                    // otherwise the debug version matched. Only the log text differs.
                    if (field.contains("commit")) {
                        LOG.info("提交版规则引用了字段：" + filedId + "，规则类型：" + ruletype);
                    } else {
                        LOG.info("调试版规则引用了字段：" + filedId + "，规则类型：" + ruletype);
                    }
                    return true;
                }
            }
        }
        // No entry field of any CONFIG_ rule mentions the id, which includes the case where the
        // model has no such rules.
        return false;
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.RULE;
    }
}
