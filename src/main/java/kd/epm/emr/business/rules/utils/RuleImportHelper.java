/*
 * Rewrites the old identifiers held inside an imported rule record so that they point at newly
 * created objects, using a map from old id to new id. The record is held as newDy, and each public
 * instance method edits its fields in place, so one helper is needed per record. Every path reads
 * a stored JSON or page-VO segment, swaps the ids and serializes the result back into the same
 * field. Some paths use getOrDefault, which keeps ids the map lacks; others use plain get, which
 * turns those ids into null; flow-style ids fall back to 0.
 */
package kd.epm.emr.business.rules.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.enums.ShareFactorAmortizeSpecMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.rules.derivationrule.models.DerivationAssociatedConditionVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExpressionVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationTargetValueVO;
import kd.epm.emr.business.rules.derivationrule.utils.DerivationRuleHelper;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicEntiesPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcConvertPathVo;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigCommon;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigEtlTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigSubTask;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginDataRangeVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleExpressionModel;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.elasticsearch.LocalDateFormat;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class RuleImportHelper {
    /**
     * Returns the mapped id, or the input id when the map has no entry. For example, with the map
     * {10→20}, an input of 10 gives 20 and an input of 30 gives 30. The derivation-rule path uses
     * it for the single model and field ids of the page VO.
     */
    private static final BiFunction<Map<Long, Long>, Long, Long> REPLACE_ID_FUNCTION = (fieldMap, fieldId) -> (fieldMap.getOrDefault(fieldId, fieldId));
    /**
     * This is the imported record that replaceId(Map), replaceRuleTaskId and the
     * replaceShareFactor* methods read from and write back to. Because each instance is tied to
     * one record, a new instance must be built for every record.
     */
    private DynamicObject newDy;

    /**
     * Nothing is cached; each call wraps the given record in a new helper.
     */
    public static RuleImportHelper getInstance(DynamicObject newDy){
        return new RuleImportHelper(newDy);
    }

    private RuleImportHelper(DynamicObject newDy) {
        this.newDy = newDy;
    }


    //--------------替换配置规则id begin--------------
    /**
     *  需要替换返回值配置方式和过滤公式 id得
     * @param ruleLogicDy
     * @param ruleLogic
     * @param oldNewIdMap
     */
    private void replaceId(DynamicObject ruleLogicDy, RuleLogic ruleLogic, Map<Long, Long> oldNewIdMap) {
        // The RuleLogic is built from this same row, so the lists changed here are serialized
        // straight back into the row's segment fields. The trial scope, commit scope, filter
        // expressions and commit expressions are handled in that order.
        List<RuleScopeDim> scope = ruleLogic.getScope();
        //替换复制执行条件
        String replacedScopeDim = replaceRuleScopeDim(oldNewIdMap, scope);
        // A null result means the scope list was null or empty. In that case the stored segment
        // text is left exactly as it was.
        if(Objects.nonNull(replacedScopeDim)){
            ruleLogicDy.set("segment_scope", replacedScopeDim);
        }

        List<RuleScopeDim> commitScope = ruleLogic.getCommitScope();
        //替换正式执行条件
        String replacedCommitScopeDim = replaceRuleScopeDim(oldNewIdMap, commitScope);
        if(Objects.nonNull(replacedCommitScopeDim)){
            ruleLogicDy.set("segment_commitscope", replacedCommitScopeDim);
        }

        // Filter expressions follow the same rule as the scopes: the segment is rewritten only
        // when the list has at least one item.
        List<RuleExpressionItem> expressions = ruleLogic.getExpressions();
        //过滤公式
        String replacedExpressions = replaceRuleExpressionItem(oldNewIdMap, expressions);
        if(Objects.nonNull(replacedExpressions)){
            ruleLogicDy.set("segment_expression", replacedExpressions);
        }

        List<RuleExpressionItem> commitExpressions = ruleLogic.getCommitExpression();
        //正式执行过滤公式
        String replacedCommitExpressions = replaceRuleExpressionItem(oldNewIdMap, commitExpressions);
        if(Objects.nonNull(replacedCommitExpressions)){
            ruleLogicDy.set("segment_commitexpression", replacedCommitExpressions);
        }
    }

    /**
     * 替换归集规则id
     * @param shareRulePageVo
     * @param oldNewIdMap
     */
    public String replaceId(ShareRulePageVo shareRulePageVo, Map<Long, Long> oldNewIdMap) {
        //导入设置id
        shareRulePageVo.setImportRuleId(oldNewIdMap.getOrDefault(shareRulePageVo.getImportRuleId(), shareRulePageVo.getImportRuleId()));
        //基础页 执行条件
        List<RuleScopeDim> executeCondValue = shareRulePageVo.getExecuteCondValue();
        // The returned JSON string is ignored here. Only the in-place change to the RuleScopeDim
        // objects matters, because the whole page VO is serialized at the end.
        replaceRuleScopeDim(oldNewIdMap, executeCondValue);

        //原始数据页
        ShareRuleOriginPageVo shareRuleOriginPageVo = shareRulePageVo.getShareRuleOriginPageVo();
        //业务模型
        shareRuleOriginPageVo.setBizModelId(oldNewIdMap.getOrDefault(shareRuleOriginPageVo.getBizModelId(), shareRuleOriginPageVo.getBizModelId()));
        //反向计算-返回值存放
        List<RuleScopeDim> reverStorageValue = shareRuleOriginPageVo.getReverStorageValue();
        // This uses the list-returning mode, but the result is again unused. The
        // reverse-calculation storage dims are changed in place.
        replaceRuleScopeDim(oldNewIdMap, reverStorageValue,false);

        //字段id集合
        List<Long> fieldIdList = shareRuleOriginPageVo.getFieldIdList();
        // Ids are replaced by index with set, so the list keeps its size and order. An id the map
        // does not know stays where it is.
        if (CollectionUtils.isNotEmpty(fieldIdList)) {
            for (int i = 0; i < fieldIdList.size(); i++) {
                Long fieldId = fieldIdList.get(i);
                fieldIdList.set(i, oldNewIdMap.getOrDefault(fieldId, fieldId));
            }
        }

        //数据范围选择
        List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList = shareRuleOriginPageVo.getShareRuleDataRangeVoList();
        // The data-range list is used without a null check, so the origin page must carry a list,
        // even an empty one.
        shareRuleDataRangeVoList.forEach(shareRuleOriginDataRangeVo -> {
            //成员和范围
            RuleScopeDim rangeValue = shareRuleOriginDataRangeVo.getRangeValue();
            // The single range value is wrapped in a one-element list to reuse the list routine. A
            // null range value is dropped by that routine's non-null filter.
            replaceRuleScopeDim(oldNewIdMap, Collections.singletonList(rangeValue));
            //字段id
            Long fieldId = shareRuleOriginDataRangeVo.getFieldId();
            shareRuleOriginDataRangeVo.setFieldId(oldNewIdMap.getOrDefault(fieldId, fieldId));
        });


        //关联关系-引用模型id
        shareRuleOriginPageVo.setRefBizModelId(oldNewIdMap.getOrDefault(shareRuleOriginPageVo.getRefBizModelId(), shareRuleOriginPageVo.getRefBizModelId()));

        //关联关系
        List<ShareRefDimFieldVO> refConditionValue = shareRuleOriginPageVo.getRefConditionValue();
        // Each reference condition has four ids rewritten: the referenced bean, the bean, the
        // referenced dimension, and the member scope inside its refMemberValue.
        refConditionValue.forEach(shareRefDimFieldVO -> {
            Long refBeanId = shareRefDimFieldVO.getRefBeanId();
            shareRefDimFieldVO.setRefBeanId(oldNewIdMap.getOrDefault(refBeanId, refBeanId));
            Long beanId = shareRefDimFieldVO.getBeanId();
            shareRefDimFieldVO.setBeanId(oldNewIdMap.getOrDefault(beanId, beanId));
            Long refDimensionId = shareRefDimFieldVO.getRefDimensionId();
            shareRefDimFieldVO.setRefDimensionId(oldNewIdMap.getOrDefault(refDimensionId, refDimensionId));
            RuleScopeDim refMemberValue = shareRefDimFieldVO.getRefMemberValue();
            replaceRuleScopeDim(oldNewIdMap, Collections.singletonList(refMemberValue));
        });

        //因子页
        ShareRuleFactorPageVo shareRuleFactorPageVO = shareRulePageVo.getShareRuleFactorPageVO();
        //因子id
        Long shareFactorId = shareRuleFactorPageVO.getShareFactorId();
        // The factor page is dereferenced without a check, so a share rule page VO must always
        // carry one.
        shareRuleFactorPageVO.setShareFactorId(oldNewIdMap.getOrDefault(shareFactorId, shareFactorId));

        //因子页字段集合
        shareRuleFactorPageVO.getShareRuleFactorFieldPageVoList().forEach(shareRuleFactorFieldPageVo -> {
            //取值-字段id
            Long fieldId = shareRuleFactorFieldPageVo.getFieldId();
            // For each factor field, the value field id, its member range and the matching origin
            // field id are all remapped.
            shareRuleFactorFieldPageVo.setFieldId(oldNewIdMap.getOrDefault(fieldId, fieldId));

            //取值-成员范围
            RuleScopeDim condRangeValue = shareRuleFactorFieldPageVo.getCondRangeValue();
            replaceRuleScopeDim(oldNewIdMap, Collections.singletonList(condRangeValue));
            //匹配字段
            Long originDimFieldId = shareRuleFactorFieldPageVo.getOriginDimFieldId();
            shareRuleFactorFieldPageVo.setOriginDimFieldId(oldNewIdMap.getOrDefault(originDimFieldId, originDimFieldId));
        });


        //归集页
        ShareRuleTargetPageVo shareRuleTargetPageVo = shareRulePageVo.getShareRuleTargetPageVo();
        //业务模型
        shareRuleTargetPageVo.setBizModelId(oldNewIdMap.getOrDefault(shareRuleTargetPageVo.getBizModelId(), shareRuleTargetPageVo.getBizModelId()));

        //字段id集合
        List<Long> fieldIdList1 = shareRuleTargetPageVo.getFieldIdList();
        if (CollectionUtils.isNotEmpty(fieldIdList1)) {
            for (int i = 0; i < fieldIdList1.size(); i++) {
                Long fieldId = fieldIdList1.get(i);
                fieldIdList1.set(i, oldNewIdMap.getOrDefault(fieldId, fieldId));
            }
        }

        //归集页-字段设置
        List<ShareRuleTargetStoragePageVo> shareRuleStoragePageVoList = shareRuleTargetPageVo.getShareRuleStoragePageVoList();
        // Storage settings on the collection page are handled in three steps. The field id is
        // always remapped. The member value block is remapped only when present. Condition
        // expressions are remapped only when their list is non-null.
        shareRuleStoragePageVoList.forEach(shareRuleTargetStoragePageVo -> {
            //字段id
            shareRuleTargetStoragePageVo.setFieldId(oldNewIdMap.getOrDefault(shareRuleTargetStoragePageVo.getFieldId(), shareRuleTargetStoragePageVo.getFieldId()));
            ShareRuleTargetValueVo memberValueValue = shareRuleTargetStoragePageVo.getMemberValueValue();
            // When the member value is absent, only the field id of the storage row is remapped.
            if(Objects.nonNull(memberValueValue)){
                //成员值
                replaceRuleScopeDim(oldNewIdMap, Collections.singletonList(memberValueValue.getMemberValueValue()));
                //导入设置
                memberValueValue.setImportSettingId(oldNewIdMap.getOrDefault(memberValueValue.getImportSettingId(), memberValueValue.getImportSettingId()));
                // The import setting id and its business model id are remapped separately. The map
                // must hold both old ids for both to change.
                memberValueValue.setImportSettingBizModelId(oldNewIdMap.getOrDefault(memberValueValue.getImportSettingBizModelId(), memberValueValue.getImportSettingBizModelId()));
                //目标维度
                memberValueValue.setTargetDimFieldId(oldNewIdMap.getOrDefault(memberValueValue.getTargetDimFieldId(), memberValueValue.getTargetDimFieldId()));
                //条件表达式
                List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList = memberValueValue.getConditionExpressVoList();
                if(Objects.nonNull(conditionExpressVoList)){
                    // Each condition expression holds two scope lists, for the origin and factor
                    // model fields, plus one target member dim. All three are rewritten in place.
                    conditionExpressVoList.forEach(shareRuleTargetCondtionExpressPageVo -> {
                        //数据模型字段值
                        replaceRuleScopeDim(oldNewIdMap, shareRuleTargetCondtionExpressPageVo.getOriginConditionValue());
                        //因子模型字段值
                        replaceRuleScopeDim(oldNewIdMap, shareRuleTargetCondtionExpressPageVo.getFactorConditionValue());
                        //成员值
                        replaceRuleScopeDim(oldNewIdMap, Collections.singletonList(((shareRuleTargetCondtionExpressPageVo.getTargetMemberValue()))));
                    });
                }
            }
        });

        //未命中因子
        List<ShareRuleTargetStoragePageVo> noHitStoragePageVoList = shareRuleTargetPageVo.getNoHitFactorStoragePageVoList();
        // Storage rows for records that match no factor are treated exactly like the regular
        // storage rows above. The list must also be non-null.
        noHitStoragePageVoList.forEach(noHitStoragePageVo -> {
            //字段id
            noHitStoragePageVo.setFieldId(oldNewIdMap.getOrDefault(noHitStoragePageVo.getFieldId(), noHitStoragePageVo.getFieldId()));
            ShareRuleTargetValueVo noHitMemberValueValue = noHitStoragePageVo.getMemberValueValue();
            if(Objects.nonNull(noHitMemberValueValue)){
                //成员值
                replaceRuleScopeDim(oldNewIdMap, Collections.singletonList(noHitMemberValueValue.getMemberValueValue()));
                //导入设置
                noHitMemberValueValue.setImportSettingId(oldNewIdMap.getOrDefault(noHitMemberValueValue.getImportSettingId(), noHitMemberValueValue.getImportSettingId()));
                noHitMemberValueValue.setImportSettingBizModelId(oldNewIdMap.getOrDefault(noHitMemberValueValue.getImportSettingBizModelId(), noHitMemberValueValue.getImportSettingBizModelId()));
                //目标维度
                noHitMemberValueValue.setTargetDimFieldId(oldNewIdMap.getOrDefault(noHitMemberValueValue.getTargetDimFieldId(), noHitMemberValueValue.getTargetDimFieldId()));
                //条件表达式
                List<ShareRuleTargetCondtionExpressPageVo> noHitCondExpressValue = noHitMemberValueValue.getConditionExpressVoList();
                if(Objects.nonNull(noHitCondExpressValue)){
                    noHitCondExpressValue.forEach(expressPageVo -> {
                        //数据模型字段值
                        replaceRuleScopeDim(oldNewIdMap, expressPageVo.getOriginConditionValue());
                        //因子模型字段值
                        replaceRuleScopeDim(oldNewIdMap, expressPageVo.getFactorConditionValue());
                        //成员值
                        replaceRuleScopeDim(oldNewIdMap, Collections.singletonList(expressPageVo.getTargetMemberValue()));

                    });
                }
            }
        });

        // The mutated VO is turned into a string by RuleHelper.zipObject. The CONFIG_SHARE branch
        // stores this string back into the segment it was parsed from.
        return RuleHelper.zipObject(shareRulePageVo);
    }

    /**
     * replace过滤公式对象的id
     * @param oldNewIdMap
     * @param expressions 过滤公式对象
     * @return
     */
    public String replaceRuleExpressionItem(Map<Long, Long> oldNewIdMap, List<RuleExpressionItem> expressions) {
        // A null or empty list returns null, which tells callers to leave the stored segment
        // unchanged.
        if(CollectionUtils.isEmpty(expressions)){
            return null;
        }
        //替换过滤公式模型多维模型ID
        expressions.forEach(expression -> {
            RuleExpressionModel bizModel = expression.getModel();
            // Expressions with no model, or a model without an id, keep their model as is.
            if(bizModel==null || bizModel.getId()==null){
                return;
            }
            // Model ids are stored as strings. They are converted to long, looked up, then written
            // back as text; for example, "10" with {10→20} becomes "20".
            long bizModelId = LongUtil.toLong(bizModel.getId());
            bizModel.setId(oldNewIdMap.getOrDefault(bizModelId, bizModelId).toString());

        });

        // This second pass covers rule factors, so each expression must return a non-null factor
        // list. A factor whose id is null is filtered out completely, so its members are not
        // remapped either.
        expressions.stream()
                .flatMap(expression -> expression.getRuleFactors().stream())
                .filter(ruleFactor -> ruleFactor.getId() != null)
                .forEach(ruleFactor -> {
                    Long fieldId = LongUtil.toLong(ruleFactor.getId());
                    ruleFactor.setId(oldNewIdMap.getOrDefault(fieldId, fieldId).toString());
                    // Member ids of each kept factor go through replaceMember, which skips members
                    // whose id is null.
                    for (RuleMember member : ruleFactor.getMembers()) {
                        replaceMember(oldNewIdMap, member);
                    }
                });

        // The whole expression list is serialized, including items that were skipped, so no
        // expression is lost from the stored text.
        String replacedExpressions = JSONUtils.toJson(expressions, new LocalDateFormat());
        return replacedExpressions;
    }

    /**
     * 替换范围中的id，并返回json
     *  注意：是否json序列化，还是直接返回对象由调用方根据实际进行选择
     * @param oldNewIdMap
     * @param scope 范围
     * @return
     */
    private String replaceRuleScopeDim(Map<Long, Long> oldNewIdMap, List<RuleScopeDim> scope){
        // This overload always asks for a JSON string. Callers that assign the result to a String
        // rely on that.
        return replaceRuleScopeDim(oldNewIdMap, scope, true);
    }

    /**
     * 替换范围中的id
     * @param oldNewIdMap
     * @param scope
     * @param isJsonReturn true返回json字符串，false返回原范围集合
     * @return
     * @param <T>
     */
    private <T> T replaceRuleScopeDim(Map<Long, Long> oldNewIdMap, List<RuleScopeDim> scope,boolean isJsonReturn){
        // An empty or null scope returns null in both modes. So in list mode a caller that stores
        // the result (as the derivation path does) turns an empty list into null.
        if (CollectionUtils.isEmpty(scope)) {
            return null;
        }

        // Kept dims are non-null and either have an id or are a ShareFactorScopeDim, whose mapping
        // id can be set even when its own id is null. Other dims with a null id are skipped with
        // their members and excepts.
        scope.stream().filter(ruleScopeDim -> {
                    return Objects.nonNull(ruleScopeDim) && (ruleScopeDim.getId() != null
                            || ruleScopeDim instanceof ShareFactorScopeDim);
                }
        ).forEach(ruleScopeDim -> {
            //归集取值成员值过滤-ShareFactorScopeDim
            if(ruleScopeDim instanceof ShareFactorScopeDim){
                ShareFactorScopeDim shareFactorScopeDim = (ShareFactorScopeDim) ruleScopeDim;
                // Only the share-factor subtype carries a mapping id. A null mapping id is left as
                // null.
                Long mappingId = shareFactorScopeDim.getMappingId();
                if(mappingId!=null){
                    shareFactorScopeDim.setMappingId(oldNewIdMap.getOrDefault(mappingId, mappingId));
                }
            }
            // A ShareFactorScopeDim with a null id gets only its mapping id and members changed;
            // its id stays null.
            if(ruleScopeDim.getId()!=null){
                Long fieldId = LongUtil.toLong(ruleScopeDim.getId());
                ruleScopeDim.setId(oldNewIdMap.getOrDefault(fieldId, fieldId).toString());
            }

            // Both members and excepts are iterated without null checks, so every kept dim must
            // return non-null lists.
            ruleScopeDim.getMembers().forEach(member -> replaceMember(oldNewIdMap, member));
            ruleScopeDim.getExcepts().forEach(member -> replaceMember(oldNewIdMap, member));

        });
        // T is inferred from the caller, so true must be paired with a String target and false
        // with a List target. A mismatch fails with a ClassCastException at the assignment.
        if(isJsonReturn){
            return (T)JSONUtils.toJson(scope, new LocalDateFormat());
        }
        return (T)scope;
    }

    /**
     * A member with a null id is left untouched. Otherwise it gets the same
     * string-to-long-to-string round trip as the dim ids.
     */
    private void replaceMember(Map<Long, Long> oldNewIdMap, RuleMember member) {
        if(member.getId() == null){
            return;
        }
        Long memberId = LongUtil.toLong(member.getId());
        member.setId(oldNewIdMap.getOrDefault(memberId, memberId).toString());
    }


    /**
     * 按规则类型替换规则逻辑中的id
     * @param allOldNewIdMap
     */
    public void replaceId(Map<Long, Long> allOldNewIdMap) {
        // The rule type string picks which segment format the entry rows hold. An unknown or
        // missing type leaves the record unchanged.
        String ruleType = newDy.getString("ruletype");
        RuleTypeEnum ruleTypeEnum = RuleTypeEnum.getEnumFromValue(ruleType);
        if (ruleTypeEnum==null){
            return;
        }
        switch (ruleTypeEnum){
            //------1-配置取数
            case CONFIG_CAL: {
                // Config-fetch rows are turned into a RuleLogic by
                // RuleSaveHelper.fromDynamicObject1. The private overload then writes the
                // rewritten segments back into the same row.
                DynamicObjectCollection ruleLogicDys = newDy.getDynamicObjectCollection("entryentity");
                ruleLogicDys.forEach(ruleLogicDy -> {
                    RuleLogic ruleLogic =
                            RuleSaveHelper.fromDynamicObject1(ruleLogicDy);
                    replaceId(ruleLogicDy, ruleLogic, allOldNewIdMap);
                });
            }
                break;
            //------2-归集规则----------
            case CONFIG_SHARE: {
                DynamicObjectCollection ruleLogicDys = newDy.getDynamicObjectCollection("entryentity");
                ruleLogicDys.forEach(ruleLogicDy -> {
                    // A segment is rewritten only when it parses into a share page VO. The trial
                    // expression and the commit expression are parsed and replaced independently.
                    ShareRulePageVo shareRulePageVo = ShareRuleHelper.parseShareRulePageVo(ruleLogicDy.getString("segment_expression"));
                    if (shareRulePageVo != null) {
                        ruleLogicDy.set("segment_expression", replaceId(shareRulePageVo, allOldNewIdMap));
                    }
                    ShareRulePageVo commitShareRulePageVo = ShareRuleHelper.parseShareRulePageVo(ruleLogicDy.getString("segment_commitexpression"));
                    if(commitShareRulePageVo!=null){
                        ruleLogicDy.set("segment_commitexpression", replaceId(commitShareRulePageVo, allOldNewIdMap));
                    }
                });
            }
            break;
            //-----------3-内部交易规则
            case CONFIG_PCCALC: {
                DynamicObjectCollection ruleLogicDys = newDy.getDynamicObjectCollection("entryentity");
                ruleLogicDys.forEach(ruleLogicDy -> {
                    // Internal-trade rows follow the same pattern with PcCalcLogicPageVo. Each of
                    // the two segments is replaced only when its parse result is non-null.
                    PcCalcLogicPageVo pcCalcLogicPageVo = PcCalcRuleHelper.parsePcCalcLogicPageVo(ruleLogicDy.getString("segment_expression"));
                    if (pcCalcLogicPageVo != null) {
                        ruleLogicDy.set("segment_expression", replaceId(pcCalcLogicPageVo, allOldNewIdMap));
                    }
                    PcCalcLogicPageVo commitPcCalcLogicPageVo = PcCalcRuleHelper.parsePcCalcLogicPageVo(ruleLogicDy.getString("segment_commitexpression"));
                    if(commitPcCalcLogicPageVo!=null){
                        ruleLogicDy.set("segment_commitexpression", replaceId(commitPcCalcLogicPageVo, allOldNewIdMap));
                    }
                });

            }
            break;
            //-----------4-推导规则
            case CONFIG_DERIVATION: {
                DynamicObjectCollection ruleLogicDys = newDy.getDynamicObjectCollection("entryentity");
                ruleLogicDys.forEach(ruleLogicDy -> {
                    // Derivation rows are edited through fastjson trees and the derivation page VO
                    // rather than RuleLogic.
                    replaceId(ruleLogicDy, allOldNewIdMap);
                });
            }
            break;
            // Any other rule type leaves the entry rows unchanged.
            default:
                break;
        }
    }

    /**
     * Remaps an internal-trade logic page in place and returns the string from
     * RuleHelper.zipObject, which the caller stores back into the segment. The remapped ids are
     * the converted field ids, the entity dim id, the model id, the execute conditions, the
     * currency paths and the per-entity settings.
     */
    private String replaceId(PcCalcLogicPageVo pcCalcLogicPageVo, Map<Long, Long> oldNewIdMap) {
        //被归集数值字段
        List<Long> pcConverFieldIds = pcCalcLogicPageVo.getPcConverFieldIds();
        if(CollectionUtils.isNotEmpty(pcConverFieldIds)){
            for (int i = 0; i < pcConverFieldIds.size(); i++) {
                Long fieldId = pcConverFieldIds.get(i);
                pcConverFieldIds.set(i, oldNewIdMap.getOrDefault(fieldId, fieldId));
            }
        }
        //实体维度id
        pcCalcLogicPageVo.setPcEntityDimId(oldNewIdMap.getOrDefault(pcCalcLogicPageVo.getPcEntityDimId(), pcCalcLogicPageVo.getPcEntityDimId()));
        //模板id
        Long pcCalcModelId = pcCalcLogicPageVo.getPcCalcModelId();
        // A null model id is skipped rather than looked up.
        if(pcCalcModelId!=null){
            pcCalcLogicPageVo.setPcCalcModelId(oldNewIdMap.getOrDefault(pcCalcModelId, pcCalcModelId));
        }

        //执行条件
        List<RuleScopeDim> executeCondValue = pcCalcLogicPageVo.getExecuteCondValue();
        // The list-mode result is discarded; the execute-condition dims are changed in place.
        replaceRuleScopeDim(oldNewIdMap, executeCondValue,false);

        //换算路径配置
        PcConvertPathVo pcConvertPathVo = pcCalcLogicPageVo.getPcConvertPathVo();
        // Map keys cannot be renamed in place. The remapped pairs are therefore collected into a
        // new map, the original is cleared and then refilled. For example, {1→2} with the id map
        // {1→11, 2→12} becomes {11→12}. When two old keys map to the same new key, the later one
        // wins.
        Map<Long, Long> map = new HashMap<>();
        if(pcConvertPathVo!=null){
            pcConvertPathVo.getOriginCurrency().forEach((k,v)->{
                map.put(oldNewIdMap.getOrDefault(k, k),oldNewIdMap.getOrDefault(v, v));
            });
            pcConvertPathVo.getOriginCurrency().clear();
            pcConvertPathVo.getOriginCurrency().putAll(map);
            Map<Long, String> map1 = new HashMap<>();
            pcConvertPathVo.getTargetCurrency().forEach((k,v)->{
                // Target currency values are strings that contain a member id, which
                // getTargetMemberId extracts. String.replace then swaps every occurrence of that
                // id's digits in the string for the new id's digits. The keys are remapped as in
                // the origin map.
                Long targetMemberId = PcCalcRuleHelper.getTargetMemberId(v);

                map1.put(oldNewIdMap.getOrDefault(k, k),v.replace(targetMemberId+"", oldNewIdMap.getOrDefault(targetMemberId, targetMemberId)+""));
            });
            // The map is cleared and refilled, as for the origin currencies, so the same object is
            // kept and now holds the new keys.
            pcConvertPathVo.getTargetCurrency().clear();
            pcConvertPathVo.getTargetCurrency().putAll(map1);

        }

        //逻辑实体集合
        List<PcCalcLogicEntiesPageVo> logicEnties = pcCalcLogicPageVo.getLogicEnties();
        // For each logic entity, the offset field ids are remapped by index, the rate scheme id is
        // remapped unless null, and the offset scope is changed in place.
        if(CollectionUtils.isNotEmpty(logicEnties)){
            logicEnties.forEach(logicEntie -> {
                //抵消字段
                List<Long> pcCalcFieldIds = logicEntie.getPcCalcFieldIds();
                if(CollectionUtils.isNotEmpty(pcCalcFieldIds)){
                    for (int i = 0; i < pcCalcFieldIds.size(); i++) {
                        Long fieldId = pcCalcFieldIds.get(i);
                        pcCalcFieldIds.set(i, oldNewIdMap.getOrDefault(fieldId, fieldId));
                    }
                }
                //汇率方案id
                Long rateSchemeId = logicEntie.getRateSchemeId();
                if(rateSchemeId!=null){
                    logicEntie.setRateSchemeId(oldNewIdMap.getOrDefault(rateSchemeId, rateSchemeId));
                }

                //抵消范围
                List<RuleScopeDim> pcCalcScopeValue = logicEntie.getPcCalcScopeValue();
                replaceRuleScopeDim(oldNewIdMap, pcCalcScopeValue,false);

            });
        }

        return RuleHelper.zipObject(pcCalcLogicPageVo);
    }

    /**
     * Remaps a rule task record. If any rule entry has a node type outside ALLNODETYPE_SET, the
     * record's id is set to -1 and nothing else is changed. Otherwise the steps run in this order:
     * parameter members, base-data references, flow relations, node details, and finally the flow
     * style JSON.
     */
    public void replaceRuleTaskId(Map<Long, Long> allOldNewIdMap) {
        DynamicObjectCollection ruleentry = newDy.getDynamicObjectCollection("ruleentry");
        //包含老版本节点类型的规则任务不做替换
        boolean isOldData = ruleentry.stream().anyMatch(r -> !RuleTaskNodeTypeEnum.ALLNODETYPE_SET.contains(r.getString("nodetype")));
        if(isOldData){
            newDy.set("id", -1L);
            return ;
        }
        // 参数成员id
        DynamicObjectCollection paramentries = newDy.getDynamicObjectCollection("paramentry");
        paramentries.forEach(paramentry->{
            // This uses get, so a parameter member the map does not know becomes null instead of
            // keeping its old id.
            paramentry.set("member", allOldNewIdMap.get(paramentry.getLong("member")));
        });

        // 基础资料引用id
        DynamicObjectCollection dataRefs = newDy.getDynamicObjectCollection("basedataref");
        dataRefs.forEach(paramentry->{
            // Base-data reference ids also use get, so ids missing from the map are cleared to
            // null.
            paramentry.set("refid", allOldNewIdMap.get(paramentry.getLong("refid")));
        });

        //流程节点关联 sourcenode targetnode
        DynamicObjectCollection flownoderelations = newDy.getDynamicObjectCollection("flownoderelation");
        flownoderelations.forEach(relation->{
            Long sourcenode = relation.getLong("sourcenode");
            // Flow relations use getOrDefault, so unmapped source or target node ids keep their
            // old values.
            relation.set("sourcenode", allOldNewIdMap.getOrDefault(sourcenode, sourcenode));
            Long targetnode = relation.getLong("targetnode");
            relation.set("targetnode", allOldNewIdMap.getOrDefault(targetnode, targetnode));
        });

        //节点配置值 -- 导入的规则id
        for (DynamicObject rule : ruleentry) {
            // Each rule entry's node details are rewritten according to its node type; BEGIN and
            // END nodes are skipped.
            replaceRuleDetailId(rule, allOldNewIdMap);
        }

        // The flow style is rewritten last and independently. It maps node ids by itself rather
        // than reading the relation rows above.
        replaceTaskStyle(newDy, allOldNewIdMap);

    }

    public void replaceShareFactorDimField(Map<Long, Long> allOldNewIdMap) {
        // For each share-factor dimension field row, the bean id and dimension id are looked up
        // with get, so ids the map does not know become null.
        DynamicObjectCollection ruleentries = newDy.getDynamicObjectCollection("emr_sharefactor_dimfield");
        ruleentries.forEach(ruleentry->{
            ruleentry.set("beanid", allOldNewIdMap.get(ruleentry.getLong("beanid")));
            ruleentry.set("dimensionid", allOldNewIdMap.get(ruleentry.getLong("dimensionid")));
        });
    }

    /**
     * Handles two factor kinds, checked one after the other against the stored type code. Static
     * factors have their JSON table remapped. Amortize factors with a specified start period have
     * their period dim and member remapped.
     */
    public void replaceShareFactorMemberId(Map<Long, Long> allOldNewIdMap) {
        // 静态因子
        if(ShareFactorTypeEnum.STATIC.getCode().equals(newDy.getString("type")) && StringUtils.isNotBlank(newDy.getString("factor"))){
            // The factor text is parsed into a list of static rows. Each row's column cells carry
            // a member id and a bean id.
            List<ShareFactorStaticEntryDataVO> factorStaticEntryData = JSONUtils.parse(newDy.getString("factor"), new TypeReference<List<ShareFactorStaticEntryDataVO> >() {});
            if(CollectionUtils.isNotEmpty(factorStaticEntryData)){
                factorStaticEntryData.forEach(shareFactorStaticEntryDataVO -> {
                    shareFactorStaticEntryDataVO.getColDataList().forEach(colData -> {
                        // Both cell ids use get, so a cell whose old id is not in the map ends up
                        // with null ids.
                        colData.setMemberId(allOldNewIdMap.get(colData.getMemberId()));
                        colData.setBeanId(allOldNewIdMap.get(colData.getBeanId()));
                    });
                });
                // The factor text is rewritten only when the parsed list is non-empty; otherwise
                // the stored text stays as it was.
                newDy.set("factor",JSONUtils.toString(factorStaticEntryData));
            }
        }
        // 摊销因子指定起始期间
        if(ShareFactorTypeEnum.AMORTIZE.getCode().equals(newDy.getString("type"))
                && newDy.getBoolean("isspecstart")
                && ShareFactorAmortizeSpecMethodEnum.SPEC.getCode().equals(newDy.getString("specmethod"))
        ){
            // This runs only when the type is amortize, isspecstart is true and the spec method
            // equals the SPEC code. Both period ids use get, so unmapped ids become null.
            newDy.set("perioddimid",allOldNewIdMap.get(newDy.getLong("perioddimid")));
            newDy.set("periodmemberid",allOldNewIdMap.get(newDy.getLong("periodmemberid")));
        }

    }

    /**
     * The data range is a JSON array of RuleScopeDim. Empty text or an empty parsed list leaves
     * the field untouched.
     */
    public void replaceShareFactorDataRange(Map<Long, Long> allOldNewIdMap) {
        String dataRangeJson = newDy.getString("datarange");
        if(StringUtils.isEmpty(dataRangeJson)){
            return;
        }
        List<RuleScopeDim> scopes = JSONUtils.parseArray(dataRangeJson, RuleScopeDim.class);
        if(CollectionUtils.isEmpty(scopes)){
            return;
        }
        // The JSON mode of replaceRuleScopeDim returns the rewritten array text. It is non-null
        // here because the list was checked to be non-empty.
        String replaced = replaceRuleScopeDim(allOldNewIdMap, scopes);
        if(replaced!=null){
            newDy.set("datarange", replaced);
        }

    }

    /**
     * 替换推导规则逻辑中的id
     * @param ruleLogicDy
     * @param allOldNewIdMap 全量的老id->新id的映射
     */
    public void replaceId(DynamicObject ruleLogicDy, Map<Long, Long> allOldNewIdMap){
        // Each of the four derivation segments is processed only when its stored text is
        // non-empty. Scope segments are edited as raw fastjson arrays; expression segments go
        // through the derivation page VO.
        if (StringUtils.isNotEmpty(ruleLogicDy.getString("segment_scope"))) {
            // 执行条件
            JSONArray scopeJson = replaceScope(allOldNewIdMap, ruleLogicDy.getString("segment_scope"));
            // replaceScope returns an empty array when the text parses to null, so the field would
            // then hold "[]".
            ruleLogicDy.set("segment_scope", scopeJson.toJSONString());
        }

        if (StringUtils.isNotEmpty(ruleLogicDy.getString("segment_commitscope"))) {
            // 正式执行条件
            JSONArray scopeJson = replaceScope(allOldNewIdMap, ruleLogicDy.getString("segment_commitscope"));
            ruleLogicDy.set("segment_commitscope", scopeJson.toJSONString());
        }

        if (StringUtils.isNotEmpty(ruleLogicDy.getString("segment_expression"))) {
            // 过滤公式 -- 模型
            // 源头模型
            ruleLogicDy.set("segment_expression", replaceExpression(allOldNewIdMap, ruleLogicDy.getString("segment_expression")));


        }

        if (StringUtils.isNotEmpty(ruleLogicDy.getString("segment_commitexpression"))) {
            // 过滤公式 -- 模型
            // 源头模型
            ruleLogicDy.set("segment_commitexpression", replaceExpression(allOldNewIdMap, ruleLogicDy.getString("segment_commitexpression")));
        }
    }

    /**
     * Builds a DerivationRulePageVO from the segment text, remaps its ids in place, and returns
     * the string formatted by DerivationRuleHelper.
     */
    private String replaceExpression(Map<Long, Long> allOldNewIdMap, String expression) {
        if(StringUtils.isEmpty(expression)){
            return null;
        }
        DerivationRulePageVO derivationRulePageVO = DerivationRuleHelper.initFromRuleDynamicObject(expression);
        if(Objects.isNull(derivationRulePageVO)){
            return null;
        }
        // 目标维度成员值
        String targetDimensionOrFieldValue = derivationRulePageVO.getTargetDimensionOrFieldValue();
        if(StringUtils.isNotEmpty(targetDimensionOrFieldValue)) {
            // The target dimension or field value is a JSON object whose "id" and "dimId" keys are
            // remapped. The rewritten object replaces the original text.
            JSONObject jsonObject = JSON.parseObject(targetDimensionOrFieldValue);
            jsonObject.put("id", allOldNewIdMap.getOrDefault(jsonObject.getLong("id"), jsonObject.getLong("id")));
            jsonObject.put("dimId", allOldNewIdMap.getOrDefault(jsonObject.getLong("dimId"), jsonObject.getLong("dimId")));
            // json 覆盖
            derivationRulePageVO.setTargetDimensionOrFieldValue(jsonObject.toJSONString());
        }

        // 推导公式
        List<DerivationExpressionVO> derivationExpressions = derivationRulePageVO.getDerivationExpressions();
        // The derivation expression list is used without a null check. Each expression may hold
        // three optional JSON values. The target-dim value is a single scope object, the rule-set
        // value is an array of scope objects, and the target-enum value is an object whose "pkv"
        // key is an id.
        derivationExpressions.forEach(derivationExpression -> {
            if(StringUtils.isNotEmpty(derivationExpression.getTardim_value())){
                derivationExpression.setTardim_value(replaceSingleDynamicObject(allOldNewIdMap, JSON.parseObject(derivationExpression.getTardim_value())).toJSONString());
            }
            if(StringUtils.isNotEmpty(derivationExpression.getRuleset_value())){
                derivationExpression.setRuleset_value(replaceScope(allOldNewIdMap, derivationExpression.getRuleset_value()).toJSONString());
            }
            if(StringUtils.isNotEmpty(derivationExpression.getTarenum_value())){
                JSONObject jsonObject1 = JSONObject.parseObject(derivationExpression.getTarenum_value());
                // A non-empty target-enum string that parses to null is left unchanged.
                if(jsonObject1 != null){
                    jsonObject1.put("pkv", allOldNewIdMap.getOrDefault(jsonObject1.getLong("pkv"), jsonObject1.getLong("pkv")));
                    derivationExpression.setTarenum_value(jsonObject1.toJSONString());
                }
            }
        });

        // 业务数据模型
        derivationRulePageVO.setDataModel(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, derivationRulePageVO.getDataModel()));
        // 业务标识
        derivationRulePageVO.setEmrBizModel(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, derivationRulePageVO.getEmrBizModel()));
        // 基础数据模型
        derivationRulePageVO.setEmrBaseData(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, derivationRulePageVO.getEmrBaseData()));
        // 关联模型
        derivationRulePageVO.setMappingRelation(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, derivationRulePageVO.getMappingRelation()));
        // 规则执行条件
        List<RuleScopeDim> dataModelScopeValue = derivationRulePageVO.getDataModelScopeValue();
        // List mode returns the same list after remapping, or null when the list was null or
        // empty, so an empty scope list becomes null here.
        derivationRulePageVO.setDataModelScopeValue(replaceRuleScopeDim(allOldNewIdMap, dataModelScopeValue, false));
        // 范围过滤条件
        List<RuleScopeDim> emrBizModelFilter = derivationRulePageVO.getEmrBizModelFilter();
        // The business-model filter follows the same rule: it is changed in place and an empty
        // list is stored as null.
        derivationRulePageVO.setEmrBizModelFilter(replaceRuleScopeDim(allOldNewIdMap, emrBizModelFilter, false));
        // 关联条件
        List<DerivationAssociatedConditionVO> associatedConditionVOList = derivationRulePageVO.getDerivationAssociatedConditions();
        // Both the associated-condition list and the target-value list below are used without null
        // checks. Each item has two field ids remapped through REPLACE_ID_FUNCTION.
        associatedConditionVOList.forEach(associatedConditionVO -> {
            associatedConditionVO.setAssociatedModelField(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, associatedConditionVO.getAssociatedModelField()));
            associatedConditionVO.setModelField(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, associatedConditionVO.getModelField()));
        });
        // 目标值规则
        List<DerivationTargetValueVO> targetValueVOList = derivationRulePageVO.getDerivationTargetValues();
        targetValueVOList.forEach(targetValueVO -> {
            targetValueVO.setAssociatedModelField(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, targetValueVO.getAssociatedModelField()));
            targetValueVO.setTargetModelField(REPLACE_ID_FUNCTION.apply(allOldNewIdMap, targetValueVO.getTargetModelField()));
        });
        return DerivationRuleHelper.formatDerivationRulePageVO(derivationRulePageVO);
    }

    /**
     * Empty text, or text that parses to null, gives a new empty array, so callers always receive
     * a non-null array.
     */
    private static JSONArray replaceScope(Map<Long, Long> allOldNewIdMap, String scope) {
        if(StringUtils.isEmpty(scope)){
            return new JSONArray();
        }
        JSONArray scopeJson = JSON.parseArray(scope);
        if(scopeJson==null){
            return new JSONArray();
        }
        for (int i = 0; i < scopeJson.size(); i++) {
            // Every element must be a JSON object. Each one is changed in place, so the returned
            // array holds the rewritten scopes.
            JSONObject jsonObject = scopeJson.getJSONObject(i);
            replaceSingleDynamicObject(allOldNewIdMap, jsonObject);
        }
        return scopeJson;
    }

    /**
     * Changes one scope object in place and returns it. The "longId" and "id" keys are remapped,
     * and so is the "id" of each entry in "members" and "excepts". Both arrays must be present,
     * because they are read without null checks.
     */
    private static JSONObject replaceSingleDynamicObject(Map<Long, Long> allOldNewIdMap, JSONObject jsonObject) {
        // getLong also reads numeric strings, and put stores a Long. So an id stored as "10" is
        // written back as the number 10, or as its mapped value.
        jsonObject.put("longId", allOldNewIdMap.getOrDefault(jsonObject.getLong("longId"), jsonObject.getLong("longId")));
        jsonObject.put("id", allOldNewIdMap.getOrDefault(jsonObject.getLong("id"), jsonObject.getLong("id")));
        JSONArray members =  jsonObject.getJSONArray("members");
        for (int i1 = 0; i1 < members.size(); i1++) {
            JSONObject jsonObject1 = members.getJSONObject(i1);
            jsonObject1.put("id", allOldNewIdMap.getOrDefault(jsonObject1.getLong("id"), jsonObject1.getLong("id")));
        }
        JSONArray excepts =  jsonObject.getJSONArray("excepts");
        for (int i1 = 0; i1 < excepts.size(); i1++) {
            JSONObject jsonObject1 = excepts.getJSONObject(i1);
            jsonObject1.put("id", allOldNewIdMap.getOrDefault(jsonObject1.getLong("id"), jsonObject1.getLong("id")));
        }
        return jsonObject;
    }

    public static void replaceRuleDetailId(DynamicObject ruleDy, Map<Long, Long> allOldNewIdMap) {
        // BEGIN and END nodes carry no configuration to remap. Every other node type rewrites the
        // "property" JSON of its details, except CONTAINER nodes, which rewrite "nodedata".
        String nodeType = ruleDy.getString("nodetype");
        RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum = RuleTaskNodeTypeEnum.getByType(nodeType);
        if(ruleTaskNodeTypeEnum==RuleTaskNodeTypeEnum.BEGIN||ruleTaskNodeTypeEnum==RuleTaskNodeTypeEnum.END){
            return;
        }
        DynamicObjectCollection nodedetails = ruleDy.getDynamicObjectCollection("nodedetail");
        if(CollectionUtils.isNotEmpty(nodedetails)){
            for (DynamicObject nodedetail : nodedetails) {
                String property = nodedetail.getString("property");
                // A node type that is not handled by a case below leaves its details unchanged.
                switch (ruleTaskNodeTypeEnum){
                    case RULE:
                    case RULE_CATEGORY:
                        RuleTaskConfigCommon configCommon = (RuleTaskConfigCommon) JSONUtils.parse(property, RuleTaskConfigCommon.class);
                        if(configCommon!=null && configCommon.getIds()!=null){
                            List<Long> ids = configCommon.getIds();
                            // Categories keep unmapped ids, while single rules use get and lose
                            // them. For example, the ids [1,2] with the map {1→11} become [11,2]
                            // for RULE_CATEGORY and [11,null] for RULE.
                            List<Long> newIds = ids.stream().map(id -> {
                                return ruleTaskNodeTypeEnum==RuleTaskNodeTypeEnum.RULE_CATEGORY?
                                        allOldNewIdMap.getOrDefault(id, id): allOldNewIdMap.get(id);
                            }).collect(Collectors.toList());
                            configCommon.setIds(newIds);
                            nodedetail.set("property", JSONUtils.toString(configCommon));
                        }

                        break;
                    case ETL_TASK:
                        RuleTaskConfigEtlTask etlTask = (RuleTaskConfigEtlTask) JSONUtils.parse(property, RuleTaskConfigEtlTask.class);
                        if(etlTask!=null){
                            // The ETL task id uses get, so an ETL task missing from the map
                            // becomes null.
                            etlTask.setEtlTaskId(allOldNewIdMap.get(etlTask.getEtlTaskId()));
                            nodedetail.set("property", JSONUtils.toString(etlTask));
                        }

                        break;
                    case SUB_TASK:
                        RuleTaskConfigSubTask subTask = (RuleTaskConfigSubTask) JSONUtils.parse(property, RuleTaskConfigSubTask.class);
                        if(subTask != null){
                            // The referenced sub-task id is looked up with get, so an unmapped
                            // task becomes null.
                            subTask.setTaskId(allOldNewIdMap.get(subTask.getTaskId()));

                            List<RuleTaskConfigSubTask.SubTaskParam> subTaskParamList = subTask.getSubTaskParamList();
                            if (CollectionUtils.isNotEmpty(subTaskParamList)) {
                                List<RuleTaskConfigSubTask.SubTaskParam> newSubTaskParamList = subTaskParamList.stream().map(oldSubTaskParam -> {
                                    // Each parameter is rebuilt as a new object. Only the dim id,
                                    // the member id and the mid map are copied over; the dim and
                                    // member ids use get.
                                    RuleTaskConfigSubTask.SubTaskParam newSubTaskParam = new RuleTaskConfigSubTask.SubTaskParam();
                                    newSubTaskParam.setDimId(allOldNewIdMap.get(oldSubTaskParam.getDimId()));
                                    newSubTaskParam.setMemberId(allOldNewIdMap.get(oldSubTaskParam.getMemberId()));

                                    Map<Long, Integer> oldMid = oldSubTaskParam.getMid();
                                    if(oldMid != null && !oldMid.isEmpty()){
                                        // The LinkedHashMap keeps the original member order. Old
                                        // member ids the map lacks keep their old value, and when
                                        // two old ids map to one new id the later entry overwrites
                                        // the earlier one.
                                        Map<Long, Integer> newMid = new LinkedHashMap<>();
                                        oldMid.forEach((oldMemberId, scope) -> {
                                            Long newMemberId = allOldNewIdMap.get(oldMemberId);
                                            newMid.put(newMemberId != null ? newMemberId : oldMemberId, scope);
                                        });
                                        newSubTaskParam.setMid(newMid);
                                    }
                                    return newSubTaskParam;
                                }).collect(Collectors.toList());
                                subTask.setSubTaskParamList(newSubTaskParamList);
                            }
                            nodedetail.set("property", JSONUtils.toString(subTask));
                        }
                        break;
                    case CONTAINER:
                        // Container details hold a node id in "nodedata", looked up with get. This
                        // is the last case, so it needs no break.
                        nodedetail.set("nodedata", allOldNewIdMap.get(nodedetail.getLong("nodedata")));
                }
            }
        }

    }

    /**
     * Rewrites the stored flow diagram JSON: node ids, container children and parent ids in
     * "orderedNodes", and source, target and id in "edges". All of them are stored as strings. Any
     * id the map lacks becomes "0"; for example, node "100" with {100→200} becomes "200", while
     * "300" becomes "0".
     */
    public static void replaceTaskStyle(DynamicObject newDy, Map<Long, Long> allOldNewIdMap) {
        String flowstyle = newDy.getString("flowstyle");
        if(StringUtils.isNotEmpty(flowstyle)){
            JSONObject flow = JSONUtils.parse(flowstyle, JSONObject.class);
            if(flow!=null){
                JSONArray nodes = flow.getJSONArray("orderedNodes");
                if(nodes!=null){
                    // Only entries that are Maps are rewritten; any other element in the array is
                    // left as is.
                    nodes.stream()
                            .filter(n-> n instanceof Map)
                            .forEach(  _node->{
                                Map<String, Object> node = (Map)_node;
                                //nodeID
                                Long nodeId = LongUtil.toLong(node.get("id"));
                                node.put("id", allOldNewIdMap.getOrDefault(nodeId, 0L)+"");
                                // For container nodes, "data" is read without a null check. Its
                                // "children" list is rewritten only when it is a List.
                                Map<String,Object> data = (Map<String, Object>) node.get("data");
                                //containernode
                                if("containerNode".equals(((Map) _node).get("type"))){
                                    Object _childrenNodeIds = data.get("children");
                                    if(_childrenNodeIds instanceof List){
                                        List childrenNodeIds = (List)_childrenNodeIds;
                                        // Child ids are turned into strings after lookup, with
                                        // unmapped ids becoming "0", matching the node id format.
                                        data.put("children", childrenNodeIds.stream().map(childNodeId->{
                                            return allOldNewIdMap.getOrDefault(LongUtil.toLong(childNodeId), 0L)+"";
                                        }).collect(Collectors.toList()));
                                    }
                                    node.put("data", data);
                                }else{
                                    //子节点父节点字段
                                    if(StringUtils.isNotEmpty(((String)((Map) _node).get("parentId")))){
                                        // Non-container nodes carry "parentId" as a string. It is
                                        // remapped only when non-empty, so top-level nodes keep an
                                        // empty parent.
                                        Long parentNodeId = LongUtil.toLong(((Map) _node).get("parentId"));
                                        node.put("parentId", allOldNewIdMap.getOrDefault(parentNodeId, 0L)+"");
                                    }
                                }
                            });

                }
                JSONArray edges = flow.getJSONArray("edges");
                if(edges!=null){
                    edges.stream()
                            .filter(e-> e instanceof Map)
                            .forEach(_edge->{
                                Map<String, Object> edge = (Map)_edge;

                                Long sourceNodeId = LongUtil.toLong(edge.get("source"));
                                edge.put("source", allOldNewIdMap.getOrDefault(sourceNodeId, 0L)+"");
                                Long targetNodeId = LongUtil.toLong(edge.get("target"));
                                edge.put("target", allOldNewIdMap.getOrDefault(targetNodeId, 0L)+"");
                                // The edge id is rebuilt from the new end ids. For example, with
                                // source 100→200 and target 101→201 the edge id becomes
                                // "edge-200-201".
                                edge.put("id", "edge-"+allOldNewIdMap.getOrDefault(sourceNodeId, 0L)+"-"+allOldNewIdMap.getOrDefault(targetNodeId, 0L));
                            });
                }
                // The whole flow object is serialized back, and only when the stored text parsed
                // to a non-null object.
                newDy.set("flowstyle", JSONUtils.toString(flow));
            }
        }

    }
    //--------------替换配置规则id end--------------
}
