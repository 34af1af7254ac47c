/*
 * Checks whether a business model that is about to be deleted is still referred to by a configured
 * rule of the model. It loads the rules of the four CONFIG_ rule types and scans each entry's
 * expression, scope and owner-model text, in both the debug and the committed version. The first
 * rule found to refer to the model produces a failure that names that rule.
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
import kd.epm.epbs.business.model.bizmodel.ref.BizModelRefResult;
import kd.epm.epbs.business.model.bizmodel.ref.IBizModelDeleteRef;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * 删除模型时，参与到规则中的模型则校验引用关系
 */
public class ConfigRuleBizModelDeleteRef implements IBizModelDeleteRef {

    private static final Log LOG = LogFactory.getLog(ConfigRuleBizModelDeleteRef.class);

    @Override
    public BizModelRefResult check(long id, long modelId) {
        // Only the four CONFIG_ rule types are loaded; rules of any other type never block the
        // deletion.
        QFilter[] filters = new QFilter("model", QCP.equals, modelId)
                .and("ruletype", QCP.in, Arrays.asList(RuleTypeEnum.CONFIG_CAL.getValue(),
                        RuleTypeEnum.CONFIG_PCCALC.getValue(),
                        RuleTypeEnum.CONFIG_SHARE.getValue(),
                        RuleTypeEnum.CONFIG_DERIVATION.getValue()))
                .toArray();
        String selectField = "number,name,ruletype,entryentity.segment_expression,entryentity.segment_commitexpression,entryentity.segment_scope,entryentity.segment_commitscope,entryentity.segment_ownermodel";
        // The select list also serves as the list of fields to scan, so adding an entryentity
        // column to selectField adds it to the check as well.
        String[] selectFields = selectField.split(",");
        DynamicObjectCollection rules = QueryServiceHelper.query("emr_rule_entity", selectField, filters);
        for (DynamicObject rule : rules) {
            for (String field : selectFields) {
                // Header columns such as number, name and ruletype are fetched for the message
                // only and are never searched for the id.
                if (!field.startsWith("entryentity.")) {
                    continue;
                }
                String ruletype = rule.getString("ruletype");
                RuleTypeEnum ruleTypeEnum = RuleTypeEnum.getEnumFromValue(ruletype);
                // The model id is passed as text. RuleHelper decides, according to the rule type,
                // whether the field text refers to it.
                boolean quoted = RuleHelper.quoteField(rule.getString(field), id + "", ruletype);
                if (quoted) {
                    // Field names that contain "commit" belong to the committed version and the
                    // rest to the debug version; only the log message differs between them.
                    if (field.contains("commit")) {
                        LOG.info("提交版规则引用了模型：" + id + "，规则类型：" + ruletype);
                    } else {
                        LOG.info("调试版规则引用了模型：" + id + "，规则类型：" + ruletype);
                    }
                    // The scan stops at the first referring field, so at most one RefBean is
                    // returned even if several rules refer to the model.
                    return BizModelRefResult.fail(new RefBean(id, RuleUtil.getBizMsg(rule, ruleTypeEnum)));
                }
            }
        }
        // Reached only when no entry field of any loaded rule refers to the model, including the
        // case where there are no such rules.
        return BizModelRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.RULE;
    }
}
