/*
 * Persists rules of the "emr_rule_entity" entity, together with their ordered logic rows in
 * "entryentity", their shared-factor and shared-mapping references and their template assignments
 * in "emr_rule_assigntemplate". It also reads them back into RuleBean and RuleLogic models.
 * saveRule checks the codes, then creates a new record when the bean has no id and updates the
 * stored one otherwise. Both paths fill every logic row through initRuleSegment, which builds the
 * JS expression and, for a submitted row, copies the working fields into the commit fields. Other
 * methods submit whole rules or add, replace or remove a single row, and the fromDynamicObject
 * pair rebuilds models, falling back to empty lists when stored JSON does not parse.
 */
package kd.epm.emr.business.rules.utils;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.rules.RuleErrorCode;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleOptionProps;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.elasticsearch.LocalDateFormat;
import kd.epm.epbs.common.enums.RuleExecuteTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum.RuleLogicStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

public class RuleSaveHelper {
    /**
     * Used only by fromDynamicObject1, to warn when a stored scope cannot be parsed.
     */
    private static final Log LOG = LogFactory.getLog(RuleSaveHelper.class);

    /**
     * 只能输入数字，字母，减号和下划线
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9a-zA-Z_-]+");

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private RuleSaveHelper() {}

    /**
     * Chooses between create and update only by whether the bean carries an id. Both callees run
     * the same code check again, so they are also correct when called directly.
     */
    public static void saveRule(RuleBean ruleBean) {
        checkBeforeSave(ruleBean);
        if (Objects.isNull(ruleBean.getId())) {
            saveOneRule(ruleBean);
        } else {
            updateOneRule(ruleBean);
        }
    }

    /**
     * 提交规则
     */
    public static void submitRules(List<Long> ruleIds) {
        // Loads the full records, including their logic rows, because the commit fields live on
        // the rows and can only be set on loaded objects.
        DynamicObject[] docArray = BusinessDataServiceHelper.load(ruleIds.toArray(),
            EntityMetadataCache.getDataEntityType("emr_rule_entity"));
        for (DynamicObject doc : docArray) {
            DynamicObjectCollection entryEntitys = doc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntitys) {
                entity.set("segment_status", RuleStatusEnum.RuleLogicStatusEnum.Submited.getValue());
                // Copies the working scope, expression and JS into their commit counterparts, so
                // the committed snapshot equals the last saved content of each row.
                entity.set("segment_commitscope", entity.getString("segment_scope"));
                entity.set("segment_commitexpression", entity.getString("segment_expression"));
                entity.set("segment_commitjsexpr", entity.getString("segment_jsexpr"));
            }
        }
        // Saves all loaded rules in one call after every row of every rule has been marked
        // submitted.
        SaveServiceHelper.save(docArray);
    }

    /**
     * Rejects a rule number outside PATTERN and, for rules that are not similar-script rules, any
     * non-empty logic code outside it. Empty logic codes pass unchecked. The thrown message
     * carries the offending code.
     */
    private static void checkBeforeSave(RuleBean ruleBean) {
        if (!PATTERN.matcher(ruleBean.getNumber()).matches()) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("规则编码“%s”不符合要求，只能输入数字、字母、减号和下划线。", "RuleSaveHelper_0",
                                    "epm-emr-business", new Object[0]),
                            ruleBean.getNumber()));
        }
        // Similar-script rules skip the logic-code check entirely; only the rule number is
        // validated for them.
        if (!ruleBean.isSimilarScriptRule()) {
            for (RuleLogic logic : ruleBean.getLogics()) {
                if (StringUtils.isNotEmpty(logic.getLogicCode())
                        && !PATTERN.matcher(logic.getLogicCode()).matches()) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString(
                                            "规则逻辑编码“%s”不符合要求，只能输入数字、字母、减号和下划线。", "RuleSaveHelper_1",
                                            "epm-emr-business", new Object[0]),
                                    logic.getLogicCode()));
                }
            }
        }
    }

    public static void saveOneRule(RuleBean ruleBean) {
        checkBeforeSave(ruleBean);
        // Long.parseLong throws NumberFormatException when the domain or model id is not numeric,
        // so the save fails before anything is written.
        QFilter filter = new QFilter("domain", "=", Long.parseLong(ruleBean.getDomainId()));
        filter.and(new QFilter("model", "=", Long.parseLong(ruleBean.getModelId())));
        // When the map has no entry, or an empty list, for this rule type, no ruletype condition
        // is added, so uniqueness and sequence are computed over every rule of the domain and
        // model.
        List<String> ruleTypeList = EmrRuleConstant.RULE_TYPE_FILTER_CONDITION_MAP.get(ruleBean.getRuleType());
        if (CollectionUtils.isNotEmpty(ruleTypeList)) {
            filter.and(new QFilter("ruletype", "in", ruleTypeList));
        }
        DynamicObjectCollection seq = QueryServiceHelper.query("emr_rule_entity",
                "number,sequence", new QFilter[] { filter });
        List<String> numbers = seq.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
        // The new rule goes after the highest existing sequence: existing sequences 1, 2 and 5
        // give 6, and no matching rules give 0 + 1 = 1.
        int count = seq.stream().map(dy -> dy.getInt("sequence")).max(Integer::compareTo).orElse(0);
        // Uniqueness is decided by RuleUtil.existNumber over the numbers of the same domain, model
        // and type group, and the error repeats the number in both message arguments.
        if (RuleUtil.existNumber(numbers, ruleBean.getNumber())) {
            throw new KDBizException(RuleErrorCode.SAVEONERULE_EXISTNUMBER.create(ruleBean.getNumber(), ruleBean.getNumber()));
        }
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("emr_rule_entity");
        // The id is generated before saving so the template assignment rows built below can point
        // at the rule while it is still unsaved.
        Long id = DB.genGlobalLongId();
        rule.set("id", id);
        rule.set("model", Long.parseLong(ruleBean.getModelId()));
        rule.set("domain", Long.parseLong(ruleBean.getDomainId()));
        rule.set("number", ruleBean.getNumber());
        rule.set("name", ruleBean.getName());
        rule.set("description", ruleBean.getDescription());
        rule.set("sourcetype", ruleBean.getSourceType());
        rule.set("ruletype", ruleBean.getRuleType());
        // A new rule always starts enabled; the status carried by the bean is ignored here, unlike
        // in updateOneRule.
        rule.set("status", RuleStatusEnum.ENABLE.getStatus());
        rule.set("sequence", count + 1);
        rule.set("creator", RequestContext.get().getCurrUserId());
        rule.set("createtime", new Date());
        rule.set("rulecategory", ruleBean.getCategoryId());
        //共享因子
        Set<String> shareFactorIds = ruleBean.getShareFactorIds();
        // fillRefList clears and refills the multi-select collection in place, so after the set
        // call it holds exactly the bean's ids and nothing else.
        DynamicObjectCollection refShareFactorList = (DynamicObjectCollection) rule.get("sharefactorids");
        fillRefList(refShareFactorList, shareFactorIds);
        rule.set("sharefactorids", refShareFactorList);
        //共享映射
        Set<String> ruleMappingIds = ruleBean.getShareMappingIds();
        DynamicObjectCollection refRuleMappingList = (DynamicObjectCollection) rule.get("mappingids");
        fillRefList(refRuleMappingList, ruleMappingIds);
        rule.set("mappingids", refRuleMappingList);

        //为模板赋值
        List<DynamicObject> ruleAssignTemplates = new ArrayList<>();
        // Each template pair becomes one assignment row: p1 is the template id, p2 its group, and
        // the execute type is always SAVE.
        ruleBean.getTemplates().forEach(template -> {
            DynamicObject ruleAssignTemplate = BusinessDataServiceHelper.newDynamicObject("emr_rule_assigntemplate");
            ruleAssignTemplate.set("rule", rule.getLong("id"));
            ruleAssignTemplate.set("template", template.p1);
            ruleAssignTemplate.set("templategroup", template.p2);
            ruleAssignTemplate.set("executetype", RuleExecuteTypeEnum.SAVE.getValue());
            ruleAssignTemplate.set("creator", RequestContext.get().getCurrUserId());
            ruleAssignTemplate.set("createtime", new Date());
            ruleAssignTemplates.add(ruleAssignTemplate);
        });


        DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");
        // Logic rows are numbered 1, 2, 3 in list order, and initRuleSegment with isAdd true
        // reuses each logic's own id as the row id.
        if (ruleBean.getLogics() != null && !ruleBean.getLogics().isEmpty()) {
            for (int i = 0; i < ruleBean.getLogics().size(); i++) {
                RuleLogic logic = ruleBean.getLogics().get(i);
                DynamicObject ruleSegment = ruleSegments.addNew();
                initRuleSegment(logic, ruleSegment, true, ruleBean.getRuleType());
                ruleSegment.set("seq", i + 1);
            }
        }
        // The rule and its template assignments are saved inside one TXUtils.required callback,
        // rule first so that the stored rule exists before rows referring to it are written.
        TXUtils.required(t -> {
            Object[] rules = SaveServiceHelper.save(new DynamicObject[] { rule });
            DynamicObject ruleDy = (DynamicObject) rules[0];

            SaveServiceHelper.save(ruleAssignTemplates.toArray(new DynamicObject[0]));

            // Writes the stored id and sequence back into the caller's bean, so it can be used for
            // later updates without reloading.
            ruleBean.setId(Long.toString(ruleDy.getLong("id")));
            ruleBean.setSequence(ruleDy.getInt("sequence"));

        });
    }

    /**
     * Keeps the rule's existing logic rows and updates or appends to them.
     */
    public static void updateOneRule(RuleBean ruleBean) {
        updateOneRule(ruleBean, false);
    }

    /**
     * Updates a stored rule from the bean after checking that no other rule shares its number.
     * Logic rows are matched by id: matched rows are updated, unmatched logics are appended, and
     * rows absent from the bean stay as they were unless clearLogics is true. Category and source
     * type are not changed here.
     */
    public static void updateOneRule(RuleBean ruleBean, boolean clearLogics) {
        checkBeforeSave(ruleBean);
        // Searches for a different rule (id not equal) in the same model and domain with the same
        // number, so keeping a rule's own number never counts as a clash.
        QFilter[] qFilters = { new QFilter("id", "!=", LongUtil.toLong(ruleBean.getId())).and("model", "=",
                LongUtil.toLong(ruleBean.getModelId())).and("domain", "=", LongUtil.toLong(ruleBean.getDomainId())).and("number", "=", ruleBean.getNumber()) };
        List<String> ruleTypeList = EmrRuleConstant.RULE_TYPE_FILTER_CONDITION_MAP.get(ruleBean.getRuleType());
        if (CollectionUtils.isNotEmpty(ruleTypeList)) {
            qFilters[0].and(new QFilter("ruletype", "in", ruleTypeList));
        }
        if (QueryServiceHelper.exists("emr_rule_entity", qFilters)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("规则修改失败，已存在编码为%1$s的规则，请调整后再执行修改。", "RuleSaveHelper_4", "epm-emr-business", new Object[0]),
                    ruleBean.getNumber()));
        }
        // Loads the full record, including its logic rows, so existing rows can be reused by id
        // rather than recreated.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleBean.getId(), "emr_rule_entity");
        rule.set("number", ruleBean.getNumber());//可以修改规则编码
        rule.set("name", ruleBean.getName());
        rule.set("description", ruleBean.getDescription());
        // Unlike creation, status and sequence are taken from the bean, so the caller must supply
        // both or they are overwritten with whatever the bean holds.
        rule.set("status", ruleBean.getStatus());
        rule.set("ruletype", ruleBean.getRuleType());
        rule.set("sequence", ruleBean.getSequence());
        rule.set("modifier", RequestContext.get().getCurrUserId());
        rule.set("modifytime", new Date());
        //共享因子
        Set<String> shareFactorIds = ruleBean.getShareFactorIds();
        DynamicObjectCollection refShareFactorList = (DynamicObjectCollection) rule.get("sharefactorids");
        fillRefList(refShareFactorList, shareFactorIds);
        rule.set("sharefactorids", refShareFactorList);

        //共享映射
        Set<String> ruleMappingIds = ruleBean.getShareMappingIds();
        DynamicObjectCollection refList = (DynamicObjectCollection) rule.get("mappingids");
        fillRefList(refList, ruleMappingIds);
        rule.set("mappingids", refList);

        DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");
        // Emptying the rows first means every logic below is added as a new row with fresh creator
        // fields, and the map stays empty.
        if (clearLogics) {
            ruleSegments.clear();
        }

        //原始的规则逻辑
        Map<String, DynamicObject> ruleId2Dy = new HashMap<>();
        if (!clearLogics) {
            // Indexes the stored rows by id so each incoming logic can find the row it replaces.
            ruleSegments.forEach(ruleSegment -> ruleId2Dy.put(ruleSegment.getString("id"), ruleSegment));
        }
        // One-element holder that lets the transaction lambda record the saved rule, since a local
        // variable assigned inside a lambda must be effectively final.
        DynamicObject[] ruleDys = new DynamicObject[1];
        if (CollectionUtils.isNotEmpty(ruleBean.getLogics())) {
            for (int i = 0; i < ruleBean.getLogics().size(); i++) {
                RuleLogic logic = ruleBean.getLogics().get(i);
                // A logic whose id matches no stored row, including a logic with a null id, is
                // treated as new and appended.
                DynamicObject ruleSegmentDy = ruleId2Dy.get(logic.getId());
                if (ruleSegmentDy == null) {
                    ruleSegmentDy = ruleSegments.addNew();
                    initRuleSegment(logic, ruleSegmentDy, true, ruleBean.getRuleType());
                } else {
                    initRuleSegment(logic, ruleSegmentDy, false, ruleBean.getRuleType());
                }
                // Rows are renumbered in the bean's order: for logics [A, B], where B was stored
                // with seq 1, A gets 1 and B gets 2.
                ruleSegmentDy.set("seq", i + 1);
            }
        }

        TXUtils.required(t -> {
            Object[] rules = SaveServiceHelper.save(new DynamicObject[] { rule });
            ruleDys[0] = (DynamicObject) rules[0];
            // Template assignments are fully replaced: every assignment of this rule is deleted
            // and the bean's list is recreated, so an empty list leaves the rule with none.
            DeleteServiceHelper.delete("emr_rule_assigntemplate", new QFilter("rule", "=", LongUtil.toLong(ruleBean.getId())).toArray());
            //为模板赋值
            List<DynamicObject> ruleAssignTemplates = new ArrayList<>();
            ruleBean.getTemplates().forEach(template -> {
                DynamicObject ruleAssignTemplate = BusinessDataServiceHelper.newDynamicObject("emr_rule_assigntemplate");
                ruleAssignTemplate.set("rule", rule.getLong("id"));
                ruleAssignTemplate.set("template", template.p1);
                ruleAssignTemplate.set("templategroup", template.p2);
                ruleAssignTemplate.set("executetype", RuleExecuteTypeEnum.SAVE.getValue());
                ruleAssignTemplate.set("creator", RequestContext.get().getCurrUserId());
                ruleAssignTemplate.set("createtime", new Date());
                ruleAssignTemplates.add(ruleAssignTemplate);
            });
            SaveServiceHelper.save(ruleAssignTemplates.toArray(new DynamicObject[0]));

            if(ArrayUtils.isNotEmpty(ruleDys)){
                DynamicObject ruleDy=ruleDys[0];
                long ruleId = ruleDy.getLong("id");
                Map<Long, Map<String, Long>> map = new LinkedHashMap<>();
                map.put(ruleId, new LinkedHashMap<>());
                DynamicObjectCollection ruleSegmentDys = ruleDy.getDynamicObjectCollection("entryentity");
                ruleSegmentDys.stream().sorted(Comparator.comparingInt(ruleSegmentDy -> ruleSegmentDy.getInt("seq")))
                        .forEach(ruleSegmentDy -> {
                            Long l=map.get(ruleId).put(ruleSegmentDy.getString("segment_number"),ruleSegmentDy.getLong("id"));
                        });

            }
        });

    }

    /**
     * 用给定的基础资料id重新填充多选基础资料集合（共享因子、共享映射）
     */
    public static void fillRefList(DynamicObjectCollection refList, Set<String> baseDataIds) {
        if (refList != null) {
            refList.clear();
            if (CollectionUtils.isNotEmpty(baseDataIds)) {
                for (String baseDataId : baseDataIds) {
                    DynamicObject ref = new DynamicObject(refList.getDynamicObjectType());
                    ref.set("fbasedataid", LongUtil.toLong(baseDataId));
                    refList.add(ref);
                }
            }
        }
    }

    /**
     * Writes one logic into a row. isAdd decides whether the creator fields or the modifier fields
     * are stamped. The rule type decides whether the expression and JS are derived from structured
     * data or taken as given. The row status decides whether the commit fields are refreshed.
     */
    private static void initRuleSegment(RuleLogic logic, DynamicObject ruleSegment, boolean isAdd, String ruleType) {
        if (isAdd) {
            // The row id is set only on add, so an updated row keeps the id it was stored with.
            ruleSegment.set("id", logic.getId());
            ruleSegment.set("segment_creator", RequestContext.get().getCurrUserId());
            ruleSegment.set("segment_createtime", new Date());
        } else {
            ruleSegment.set("segment_modifier", RequestContext.get().getCurrUserId());
            ruleSegment.set("segment_modifytime", new Date());
        }
        ruleSegment.set("segment_number", logic.getLogicCode());
        ruleSegment.set("segment_name", logic.getLogicName());
        //设置逻辑所属模型
        String ownerModel = logic.getLogicBelong() != null ? logic.getLogicBelong().getValue() : "";
        // An owner value of "123" is stored as 123, while a missing owner or an empty value is
        // stored as 0. A non-numeric value throws NumberFormatException.
        Long ownerModelId = Long.parseLong(StringUtils.isEmpty(ownerModel) ? "0" : ownerModel);
        ruleSegment.set("segment_ownermodel", ownerModelId);
        ruleSegment.set("segment_comment", logic.getComment());
        // An empty or null scope is stored as "[]" rather than null, so reading it back yields an
        // empty list.
        String scope = CollectionUtils.isEmpty(logic.getScope()) ? "[]" : JSONUtils.toJson(logic.getScope(), new LocalDateFormat());
        ruleSegment.set("segment_scope", scope);
        ruleSegment.set("segment_scopeshow", logic.getScopeText());
        ruleSegment.set("segment_expressionshow", logic.getExpressionText());
        String expression = CollectionUtils.isEmpty(logic.getExpressions()) ? "[]" : JSONUtils.toJson(logic.getExpressions(), new LocalDateFormat());
        // Ordinary rule types keep the structured expression JSON and a generated JS script.
        // Script and config types keep the logic's own JS and script expression text verbatim.
        if (!RuleTypeEnum.SCRIPT.getValue().equals(ruleType) && !isConfigRule(ruleType)) {
            ruleSegment.set("segment_expression", expression);
            //JS表达式由范围和表达式拼接而成
            String scopeJs = RuleUtil.convertScope2Js(logic.getScope());
            String expressionJs = RuleUtil.convertExpression2Js(logic.getExpressions());
            // The script is the scope JS, a platform line separator, then the expression JS, so
            // the scope code always precedes the expression code.
            String jsScript = scopeJs + System.lineSeparator() + expressionJs;
            ruleSegment.set("segment_jsexpr", jsScript);
        } else {
            ruleSegment.set("segment_jsexpr", logic.getJsExpression());
            ruleSegment.set("segment_expression", logic.getScriptExpression());
        }
        // A logic without a display status is saved as SaveUnSubmit.
        RuleLogicStatusEnum displayStatus = logic.getDisplayStatus() != null ? logic.getDisplayStatus() : RuleLogicStatusEnum.SaveUnSubmit;
        ruleSegment.set("segment_status", displayStatus.getValue());
        //启用时沿用显示状态，否则设为禁用
        if (logic.getIsEnable()) {
            ruleSegment.set("segment_isenable", displayStatus.getValue());
        } else {
            ruleSegment.set("segment_isenable", RuleLogicStatusEnum.DisEnabled.getValue());
        }
        // Reads back the status just written, so the commit snapshot is refreshed only for
        // submitted rows. Other rows keep their previous commit fields on update and have none on
        // add.
        if (RuleLogicStatusEnum.Submited.getValue().equals(ruleSegment.getString("segment_status"))) {
            // Config rules commit the logic's commit script expression. Every other type, script
            // rules included, commits the expression JSON built above.
            if (isConfigRule(ruleType)) {
                ruleSegment.set("segment_commitexpression", logic.getCommitScriptExpression());
            } else {
                ruleSegment.set("segment_commitexpression", expression);
            }
            ruleSegment.set("segment_commitscope", scope);
            // The committed JS is copied from the row after it was set above, so it matches
            // whichever branch produced the working JS.
            ruleSegment.set("segment_commitjsexpr", ruleSegment.getString("segment_jsexpr"));
        }
    }

    /**
     * 配置规则的，范围的内容保存到segment_commitexpression
     */
    private static boolean isConfigRule(String ruleType) {
        // True for exactly three config types; everything else, script rules included, is not a
        // config rule.
        return RuleTypeEnum.CONFIG_SHARE.getValue().equals(ruleType) || RuleTypeEnum.CONFIG_PCCALC.getValue().equals(ruleType)
                || RuleTypeEnum.CONFIG_CONFIGRULE.getValue().equals(ruleType);
    }

    /**
     * Adds or replaces one logic row of a stored rule without touching the rest of the rule. A new
     * row goes last, with seq equal to the row count after adding: a rule with three rows gives
     * the new row seq 4. An existing row keeps its seq. The rule type comes from the stored
     * record, not the logic, and no code check is run here.
     */
    public static void saveOneRuleLogic(RuleLogic ruleLogic) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleLogic.getRuleId(), "emr_rule_entity");
        DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");

        //查看当前规则是否已有该逻辑
        Optional<DynamicObject> ruleLogicDyOptional = ruleSegments.stream()
                .filter(dy -> dy.getString("id").equals(ruleLogic.getId()))
                .findFirst();
        if (!ruleLogicDyOptional.isPresent()) {
            DynamicObject ruleSegmentDy = ruleSegments.addNew();
            initRuleSegment(ruleLogic, ruleSegmentDy, true, rule.getString("ruletype"));
            ruleSegmentDy.set("seq", ruleSegments.size());
        } else {
            //需要更新
            DynamicObject ruleSegmentDy = ruleLogicDyOptional.get();
            initRuleSegment(ruleLogic, ruleSegmentDy, false, rule.getString("ruletype"));
        }
        SaveServiceHelper.save(new DynamicObject[] { rule });
    }

    /**
     * Removes the row whose id equals the logic's id and saves the rule. A logic without a rule id
     * is ignored. When no row matched, it throws, and the message is formatted with the rule id.
     * Remaining rows keep their seq values, so gaps can appear.
     */
    public static void deleteOneRuleLogic(RuleLogic ruleLogic) {
        if (Objects.isNull(ruleLogic.getRuleId())) {
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleLogic.getRuleId(), "emr_rule_entity");
        DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");

        boolean isRemove = ruleSegments.removeIf(dy -> dy.getString("id").equals(ruleLogic.getId()));
        if (!isRemove) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("当前规则逻辑“%s”已经被删除。", "RuleSaveHelper_3",
                                    "epm-emr-business", new Object[0]),
                            ruleLogic.getRuleId()));
        }

        SaveServiceHelper.save(new DynamicObject[] { rule });
    }

    /**
     * Despite checking the rule id first, answers whether the stored rule contains a row with this
     * logic's id. It returns false when the logic has no rule id.
     */
    public static boolean existRule(RuleLogic logic) {
        if (Objects.isNull(logic.getRuleId())) {
            return false;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(logic.getRuleId(), "emr_rule_entity");
        DynamicObjectCollection ruleSegments = rule.getDynamicObjectCollection("entryentity");
        return ruleSegments.stream().anyMatch(dy -> dy.getString("id").equals(logic.getId()));
    }

    /**
     * Rebuilds a RuleBean from a loaded rule record. Model and domain are read through their "_id"
     * fields and category through the referenced object's id and name. Template pairs come from a
     * separate query of the assignment entity, and logic rows are added in collection order, each
     * tagged with the rule's id.
     */
    public static RuleBean fromDynamicObject(DynamicObject ruleDy) {
        RuleBean ruleBean = new RuleBean(Long.toString(ruleDy.getLong("id")));//规则
        ruleBean.setModelId(Long.toString(ruleDy.getLong("model_id")));
        ruleBean.setDomainId(Long.toString(ruleDy.getLong("domain_id")));
        ruleBean.setDescription(ruleDy.getString("description"));
        ruleBean.setSourceType(ruleDy.getString("sourcetype"));
        ruleBean.setRuleType(ruleDy.getString("ruletype"));
        ruleBean.setNumber(ruleDy.getString("number"));
        ruleBean.setName(ruleDy.getString("name"));
        ruleBean.setStatus(ruleDy.getString("status"));
        ruleBean.setSequence(ruleDy.getInt("sequence"));
        ruleBean.setCategoryId(ruleDy.getString("rulecategory.id"));
        ruleBean.setCategoryName(ruleDy.getString("rulecategory.name"));
        DynamicObjectCollection ruleAssignTemplates = QueryServiceHelper.query("emr_rule_assigntemplate", "template,templategroup", new QFilter("rule", "=", ruleDy.getLong("id"))
                .toArray());
        // Pairs are built as (template, templategroup), the same order in which the save methods
        // read p1 and p2.
        List<Pair<Long, Long>> templates = ruleAssignTemplates.stream().map(dy -> Pair.onePair(dy.getLong("template"), dy.getLong("templategroup"))).collect(Collectors.toList());

        ruleBean.setTemplates(templates);
        DynamicObjectCollection ruleLogicDys = ruleDy.getDynamicObjectCollection("entryentity");
        ruleLogicDys.forEach(ruleLogicDy -> {
            RuleLogic ruleLogic = fromDynamicObject1(ruleLogicDy);//规则逻辑
            ruleBean.addRuleLogic(ruleLogic);
            ruleLogic.setRuleId(ruleBean.getId());
        });
        return ruleBean;
    }

    /**
     * Rebuilds a RuleLogic from one stored row. Each JSON field that is non-empty is parsed. A
     * parse failure yields an empty list, and only a scope failure is logged, and an empty stored
     * string leaves the field unset. The owner model becomes a label/value pair only when the
     * reference is present.
     */
    public static RuleLogic fromDynamicObject1(DynamicObject ruleLogicDy) {
        RuleLogic ruleLogic = new RuleLogic();
        ruleLogic.setId(ruleLogicDy.getString("id"));
        ruleLogic.setComment(ruleLogicDy.getString("segment_comment"));
        ruleLogic.setLogicName(ruleLogicDy.getString("segment_name"));
        ruleLogic.setLogicCode(ruleLogicDy.getString("segment_number"));
        String segmentScopeStr = ruleLogicDy.getString("segment_scope");
        if (StringUtils.isNotEmpty(segmentScopeStr)) {
            try {
                List<RuleScopeDim> scope = JSONUtils.parse(segmentScopeStr,
                        new TypeReference<List<RuleScopeDim>>() {
                        });
                ruleLogic.setScope(scope);
            } catch (Exception e) {
                LOG.warn("[RuleSaveHelper] segment_scope parse FAILED: {}, scopeJson={}",
                        e.getMessage(), segmentScopeStr);
                // Falling back to an empty list keeps one malformed row from failing the load of
                // the whole rule.
                ruleLogic.setScope(new ArrayList<>(16));
            }
        }
        if (StringUtils.isNotEmpty(ruleLogicDy.getString("segment_commitscope"))) {
            try {
                ruleLogic.setCommitScope(JSONUtils.parse(ruleLogicDy.getString("segment_commitscope"),
                        new TypeReference<List<RuleScopeDim>>() {
                        }));
            } catch (Exception e) {
                ruleLogic.setCommitScope(new ArrayList<>(16));
            }
        }
        if (StringUtils.isNotEmpty(ruleLogicDy.getString("segment_expression"))) {
            try {
                ruleLogic.setExpressions(JSONUtils.parse(ruleLogicDy.getString("segment_expression"),
                        new TypeReference<List<RuleExpressionItem>>() {
                        }));
            } catch (Exception e) {
                ruleLogic.setExpressions(new ArrayList<>(16));
            }
        }
        if (StringUtils.isNotEmpty(ruleLogicDy.getString("segment_commitexpression"))) {
            try {
                ruleLogic.setCommitExpression(JSONUtils.parse(ruleLogicDy.getString("segment_commitexpression"),
                        new TypeReference<List<RuleExpressionItem>>() {
                        }));
            } catch (Exception e) {
                ruleLogic.setCommitExpression(new ArrayList<>(16));
            }
        }
        DynamicObject owner = ruleLogicDy.getDynamicObject("segment_ownermodel");
        if (owner != null) {
            RuleOptionProps props = new RuleOptionProps();
            props.setLabel(owner.getString("name"));
            props.setValue(owner.getString("id"));
            ruleLogic.setLogicBelong(props);
        }
        ruleLogic.setDisplayStatus(RuleLogicStatusEnum.getEnumFromValue(ruleLogicDy.getString("segment_status")));
        String enableStatus = ruleLogicDy.getString("segment_isenable");
        // Inverts the encoding written by initRuleSegment: only DisEnabled means disabled, and an
        // empty value reads as enabled.
        ruleLogic.setIsEnable(!RuleLogicStatusEnum.DisEnabled.getValue().equals(enableStatus));
        ruleLogic.setJsExpression(ruleLogicDy.getString("segment_jsexpr"));
        ruleLogic.setCommitJsExpression(ruleLogicDy.getString("segment_commitjsexpr"));
        // The row sequence is passed on as a string, so callers that need ordering must parse it.
        ruleLogic.setSequence(ruleLogicDy.getString("seq"));
        return ruleLogic;
    }

    /**
     * 更新业务规则的状态
     */
    public static void updateRuleStatus(Long ruleId, String status) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        if (dyn != null) {
            dyn.set("status", status);
            SaveServiceHelper.save(new DynamicObject[] { dyn });
        }
    }
}
