/*
 * Runs one condition-mode derivation rule, which sets a target dimension, enum or field on the
 * rows that match the rule's conditions. derive reads the rule page settings and adds each
 * batch-execution parameter to the data scope as a one-member scope dimension. It then branches on
 * the business model type. For a relational model, execForRds pairs each condition predicate with
 * its target value and hands the list to DimDerivationService. Otherwise execforOlap queries the
 * scoped rows, applies the first matching condition to each row and saves the changed rows in
 * batches. The resulting log strings are stored in the trace cache for the rule, keyed by business
 * model id.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExecuteParameter;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExpressionVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.rules.derivationrule.models.EPDMDimDerivationRule;
import kd.epm.emr.business.rules.derivationrule.utils.DerivationRuleHelper;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.datatrace.DataTraceUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.helper.DimDerivationHelper;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.rules.DerivationUpdateSetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OlapDateUtils;

/**
 * 基于条件模式下的维度、字段赋值
 *
 */
public class DerivationConditionModeService implements IDerivationService<DerivationExecuteParameter> {
    private static final Log LOG = LogFactory.getLog(DerivationConditionModeService.class);
    /**
     * Keeps no per-call state in fields, so getInstance hands this one shared instance to every
     * caller.
     */
    private static final IDerivationService<DerivationExecuteParameter> INSTANCE = new DerivationConditionModeService();

    public static IDerivationService<DerivationExecuteParameter> getInstance() {
        return INSTANCE;
    }

    /**
     * Always returns an empty result object; the real output is the message list put into the
     * trace cache under "SUCC_" plus the rule id.
     */
    @Override
    public EpbsOperationResult<Map<Long, List<String>>> derive(DerivationExecuteParameter derivationExecuteParameter) {
        //一个规则块,对应多个条件表达式(Expression)
        DerivationRulePageVO derivationRulePageVO = derivationExecuteParameter.getDerivationRulePageVO();
        long modelId = derivationExecuteParameter.getModelId();
        long ruleId = derivationExecuteParameter.getRuleId();
        Rule ruleSegment = derivationExecuteParameter.getRuleSegment();
        BizRuleExecParam.BizRuleExecCommonParam ruleParam = derivationExecuteParameter.getRuleParam();

        long bizModelId = ruleSegment.getBizModelId();
        // Fetches the rule's log map from the trace cache, or creates a LinkedHashMap if there is
        // none; the raw cast lets it be used as a map from business model id to message list.
        Map<Long, List<String>> ruleSegmentLog = (Map) TraceLogCache.get("SUCC_" + ruleId, LinkedHashMap::new);

        List<RuleScopeDim> scopeArray = derivationRulePageVO.getDataModelScopeValue();
        List<Pair<String, Object>> msgBase = new ArrayList<>(8);
        // 推导规则范围 在规则定义时,没有就取表和规则批量执行的公共维度影响范围
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        msgBase.add(new Pair<>(ResManager.loadKDString("数据模型ID", "DerivationConditionModeService_1", "epm-emr-business"), bizModelId));
        // A missing scope becomes an empty list here so that the batch parameters below can still
        // be appended to it.
        if (null == scopeArray) {
            scopeArray = new ArrayList<>(4);
        }
        // Each parameter becomes a scope dimension whose number and field number are both the key,
        // holding one member: for example, key "entity" with pair (1001, "E01") gives member id
        // "1001" and number "E01".
        for (Map.Entry<String, kd.epm.epbs.common.util.Pair<Long, String>> entry : ruleParam.getParams().entrySet()) {
            RuleScopeDim ruleScopeDim = new RuleScopeDim();
            ruleScopeDim.setNumber(entry.getKey());
            ruleScopeDim.setFieldNumber(entry.getKey());
            List<RuleMember> members = new ArrayList<>(4);
            RuleMember ruleMember = new RuleMember();
            ruleMember.setId(entry.getValue().p1 + "");
            ruleMember.setNumber(entry.getValue().p2);
            members.add(ruleMember);
            ruleScopeDim.setMembers(members);
            scopeArray.add(ruleScopeDim);
        }
        String scope = derivationRulePageVO.getDataModelScope();
        msgBase.add(new Pair<>(ResManager.loadKDString("数据范围", "DerivationConditionModeService_2", "epm-emr-business"), scope));

        // The update mode comes from the page's update type; its name goes into the shared log
        // header, and the execution paths compare against it, for example the EMPTY check.
        DerivationUpdateSetEnum updateSet = DerivationUpdateSetEnum.getBy(derivationRulePageVO.getUpdateType());
        msgBase.add(new Pair<>(ResManager.loadKDString("更新模式", "DerivationConditionModeService_3", "epm-emr-business"), updateSet.getName()));
        //目标维度/目标字段
        String resultSaveSet = derivationRulePageVO.getTargetDimensionOrField();
        msgBase.add(new Pair<>(ResManager.loadKDString("目标维度/字段", "DerivationConditionModeService_4", "epm-emr-business"), resultSaveSet));
        String resultSaveSetValue = derivationRulePageVO.getTargetDimensionOrFieldValue();
        // The target definition JSON is parsed without a check here; both execution paths reject
        // it when it is null or has no "number".
        JSONObject resultSaveSetObj = JSON.parseObject(resultSaveSetValue);

        List<String> messages = new ArrayList<>(); //存储执行后的规则业务数据
        // Relational models return one list of log pairs, serialized here as one JSON string; the
        // OLAP path already returns one string per updated row.
        if (bizModel.isRelationModel()) {
            List<Pair<String, Object>> pairs = execForRds(ruleSegment, bizModel, resultSaveSetObj, scopeArray, updateSet, msgBase);
            messages.add(JSON.toJSONString(pairs));
        } else {
            List<String> rs = execforOlap(ruleSegment, resultSaveSetObj, scopeArray, updateSet, bizModel, msgBase);
            messages.addAll(rs);
        }
        // A second run for the same business model under the same rule id replaces the earlier
        // messages in the cached map.
        ruleSegmentLog.put(bizModelId, messages);
        return new EpbsOperationResult<>();
    }

    /**
     * 设置更新值
     */
    private void setUpdateValue(Map<String, Object> allColMap, String key, BizModelErDataTypeEnum dataType, String value) {
        // Converts the text target value to the Java type for the field's data type and stores it
        // under key; any data type without a case leaves the map unchanged, so the row keeps its
        // original value.
        switch (dataType) {
            case LONG:
                allColMap.put(key, D.l(value));
                break;
            case INTEGER:
                allColMap.put(key, D.i(value));
                break;
            case CURRENCY:
            case RATIO:
            case NUMBER:
                allColMap.put(key, D.n(value));
                break;
            case ENUMTP:
            case STRING:
                allColMap.put(key, value);
                break;
            case DATETIME:
                // 日期类型的字段值无法解析时抛错
                Date date = D.toDate(value);
                if (null == date) {
                    throw new KDBizException(String.format(ResManager.loadKDString("日期字段“%1$s”值“%2$s”不符合规范。", "DerivationConditionModeService_5", "epm-emr-business"), key, value));
                }
                allColMap.put(key, date);
                break;
            default:
                break;
        }
    }

    /**
     * 根据指定的数据范围构建推导分区过滤条件
     *
     * @param queryComInfo 推导包含的必须分区字段(维度)定义
     * @param bizModel     业务模型
     * @param scopeArray   过滤条件
     * @return 返回推导分区过滤条件
     */
    private EPDMFilter buildDbFilter(RdQueryComInfo queryComInfo, BizModelBean bizModel, List<RuleScopeDim> scopeArray) {
        // Returns null, meaning no filter, when the scope is empty or the helper yields no member
        // sets; otherwise it ANDs one "in" filter per field.
        EPDMFilter filter = null;
        if (scopeArray.isEmpty()) {
            //未指定数据范围,不过滤
            return filter;
        }
        //构建成员参数过滤
        Map<String, Set<String>> memberFilter = DimDerivationHelper.buildMemberFilter(queryComInfo, bizModel, scopeArray);
        if (memberFilter.isEmpty()) {
            return filter;
        }
        for (Map.Entry<String, Set<String>> entry : memberFilter.entrySet()) {
            String field = entry.getKey();
            if (null == filter) {
                filter = new EPDMFilter(field, "in", entry.getValue());
            } else {
                filter.and(new EPDMFilter(field, "in", entry.getValue()));
            }
        }
        // 增加金额的过滤条件
        if (null != queryComInfo.getMeasureFilter() && !queryComInfo.getMeasureFilter().isEmpty()) {
            StringBuilder condition = new StringBuilder();
            for (Map.Entry<String, String> entry : queryComInfo.getMeasureFilter().entrySet()) {
                String field = entry.getKey();
                if (condition.length() == 0) {
                    //字段,operator,value
                    condition.append(entry.getValue().replace(DimConstant.MEASURE_KEY, field));
                } else {
                    condition.append("&&").append(entry.getValue().replace(DimConstant.MEASURE_KEY, field));
                }
            }
            // The replacement turns every "&&" in the built string into " AND ", including any
            // "&&" already present in a template, and the result is stored on queryComInfo as a
            // side effect.
            queryComInfo.setCustomWhere(condition.toString().replace("&&", " AND "));
        }
        return filter;
    }

    /**
     * 执行关系表推导
     *
     * @param ruleSegment     执行规则,包含参数(科目、维度) 规则内容
     * @param bizModel        业务模型
     * @param resultSaveSetObj 目标维度/字段 赋值值
     * @param scopeArray      数据范围
     * @param updateSet       更新模式
     * @param msgBase         推导日志公共部分
     * @return 返回推导日志
     */
    private List<Pair<String, Object>> execForRds(Rule ruleSegment, BizModelBean bizModel, JSONObject resultSaveSetObj, List<RuleScopeDim> scopeArray, DerivationUpdateSetEnum updateSet, List<Pair<String, Object>> msgBase) {
        // Relational path: it needs a non-empty scope that yields at least one query filter, and a
        // target with a "number"; otherwise it throws before any data is touched.
        long modelId = bizModel.getModelCache().getModel().getId();
        if (CollectionUtils.isEmpty(scopeArray)) {
            throw new KDBizException(ResManager.loadKDString("数据范围为空，无法执行规则。", "DerivationConditionModeService_6", "epm-emr-business"));
        }
        List<QFilter> qFilters = RuleUtil.buildFilters(bizModel, scopeArray);
        if (CollectionUtils.isEmpty(qFilters)) {
            LOG.debug("数据范围过滤条件为空，无法执行规则。 scopeArray :" + scopeArray);
            throw new KDBizException(ResManager.loadKDString("数据范围过滤条件为空，无法执行规则。", "DerivationConditionModeService_7", "epm-emr-business"));
        }
        // The scope query filters are wrapped as the derivation rule that limits which records the
        // relational derivation works on.
        EPDMDimDerivationRule derivationRule = new EPDMDimDerivationRule(qFilters);

        long dimId = 0L;
        long enumId = 0L;
        //获取目标字段(维度/枚举/科目值)与规则组件中的字段
        if (null == resultSaveSetObj || !resultSaveSetObj.containsKey("number") || null == resultSaveSetObj.getString("number")) {
            throw new KDBizException(ResManager.loadKDString("目标字段设置无效，无法执行规则。", "DerivationConditionModeService_8", "epm-emr-business"));
        } else {
            String setFieldType = resultSaveSetObj.getString("type");
            dimId = D.l(resultSaveSetObj.getString("dimId"));
            enumId = D.l(resultSaveSetObj.getString("eunmId"));
            // The "type" text must match a BizModelErDataTypeEnum constant ignoring case, for
            // example "string" gives STRING; any other text makes valueOf throw
            // IllegalArgumentException.
            BizModelErDataTypeEnum dataType = BizModelErDataTypeEnum.valueOf(setFieldType.toUpperCase(Locale.ROOT));
            // Works on a copy so that the shared header list stays unchanged; this copy gathers
            // entries for every condition in turn.
            List<Pair<String, Object>> msg = new ArrayList<>(msgBase);
            //条件过滤器 每个规则块有若干个规则条件
            List<EPDMRuleFilter> ruleFilters = new ArrayList<>(4);
            //解析规则块内容,一个规则块包含多个规则条件组成
            DerivationRulePageVO derivationRulePageVO;
            // Empty or unparseable rule content is not an error: the method returns an empty log
            // and no derivation runs.
            if (StringUtils.isEmpty(ruleSegment.getContent()) || Objects.isNull(derivationRulePageVO = DerivationRuleHelper.initFromRuleDynamicObject(ruleSegment.getContent()))) {
                //不处理无规则的内容
                LOG.info("解析规则[" + ruleSegment.getName() + "]内容为空");
                return new ArrayList<>();
            }
            List<DerivationExpressionVO> derivationExpressions = derivationRulePageVO.getDerivationExpressions();
            // The predicates are read by position, so expression i must correspond to predicate i
            // in the list the helper returns.
            List<Predicate<Map<String, Object>>> expressPredicates = DerivationRuleHelper.getExpressPredicates(bizModel, derivationExpressions);
            //将一个规则分为多个条件
            for (int i = 0; i < derivationExpressions.size(); i++) {
                DerivationExpressionVO derivationExpressionVO = derivationExpressions.get(i);
                Predicate<Map<String, Object>> mapPredicate = expressPredicates.get(i);
                String ruleset = derivationExpressionVO.getRuleset();
                msg.add(new Pair<>(ResManager.loadKDString("条件设置", "DerivationConditionModeService_9", "epm-emr-business"), ruleset));
                //获取目标值
                String value = getSetValue(dimId, enumId, derivationExpressionVO, msg);
                // Each condition becomes a filter that carries its target value together with its
                // predicate, in rule order.
                ruleFilters.add(new EPDMRuleFilter(value, mapPredicate));
            }
            // These parameters tell the relational derivation which data model and field to write,
            // the value type code and update mode code, and the rule and model ids.
            Map<String, Object> params = new HashMap<>(8);
            params.put("model", bizModel.getDataModelId());
            params.put("dataType", dataType.getCode());
            params.put("updateSet", updateSet.getCode());
            params.put("modelId", modelId); // long
            params.put("ruleId", ruleSegment.getId());
            params.put("bizmodel", bizModel.getId());
            params.put("fieldNumber", resultSaveSetObj.get("number"));
            DimDerivationService dimDerivationService = DimDerivationService.INSTANCE;
            EPDMDataResponse<List<Map<String, Object>>> res = dimDerivationService.derivationForRDS(derivationRule, ruleFilters, params);
            // The service's response data is appended to the same log list, which is what the
            // caller serializes.
            msg.add(new Pair<>(ResManager.loadKDString("数据库执行返回结果", "DerivationConditionModeService_10", "epm-emr-business"), res.getData()));
            return msg;
        }
    }

    /**
     * 执行olap表推导规则
     *
     * @param ruleSegment      执行规则,包含参数(科目、维度) 规则内容
     * @param resultSaveSetObj 目标维度/字段 赋值值
     * @param scopeArray       数据范围
     * @param updateSet        更新模式
     * @param bizModel         业务模型
     * @param msgBase          推导日志公共部分
     * @return 返回推导结果日志
     */
    private List<String> execforOlap(Rule ruleSegment, JSONObject resultSaveSetObj, List<RuleScopeDim> scopeArray, DerivationUpdateSetEnum updateSet, BizModelBean bizModel, List<Pair<String, Object>> msgBase) {
        // OLAP path: every target check, including the null checks, happens before any rows are
        // read; messages is capped at 50 entries below.
        List<String> messages = new ArrayList<>(4);
        if (null == resultSaveSetObj || !resultSaveSetObj.containsKey("number") || null == resultSaveSetObj.getString("number")) {
            throw new KDBizException(ResManager.loadKDString("目标字段设置无效，无法执行规则。", "DerivationConditionModeService_8", "epm-emr-business"));
        } else {
            String setField = resultSaveSetObj.getString("number");
            //目标维度/字段(含科目)的类型
            String setFieldType = resultSaveSetObj.getString("type");
            BizModelErDataTypeEnum dataType = BizModelErDataTypeEnum.valueOf(null == setFieldType ? null : setFieldType.toUpperCase(Locale.ROOT));
            long dimId = D.l(resultSaveSetObj.getString("dimId"));
            long enumId = D.l(resultSaveSetObj.getString("eunmId"));

            Long modelId = bizModel.getModelCache().getModel().getId();
            long bizModelId = bizModel.getId();
            RdSaveComInfo saveComInfo = DimDerivationHelper.getSimpleRdSaveComInfo(modelId, bizModelId, ruleSegment.getId());
            List<Map<String, Object>> rows = new ArrayList<>(16);
            StringBuilder line = new StringBuilder();
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            // IDUtils.isNotNull on dimId decides whether the target is a dimension, which controls
            // how an empty target value is recognized.
            boolean isDim = IDUtils.isNotNull(dimId);
            //目标为维度时取其空成员编码作为空值
            String noneMemberNumber = isDim ? epbsModelCache.getDimensionById(dimId).getNoneMemberNumber() : "NULL";
            //解析规则
            DerivationRulePageVO derivationRulePageVO = DerivationRuleHelper.initFromRuleDynamicObject(ruleSegment.getContent());
            if (Objects.isNull(derivationRulePageVO)) {
                LOG.info("解析规则[" + ruleSegment.getName() + "]内容为空");
                return messages;
            }
            BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
            // These measure columns are blanked in the copy of each original row: only FMONEY for
            // multi-and-not-ext models, otherwise every metric field's number.
            List<String> metricFieldNumbers = bizModelBean.isMultiAndNotExtModel() ?
                    Collections.singletonList("FMONEY") : bizModelBean.getMetricFields().stream().map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(scopeArray)) {
                throw new KDBizException(ResManager.loadKDString("数据范围为空，无法执行规则。", "DerivationConditionModeService_6", "epm-emr-business"));
            }
            List<QFilter> qFilters = RuleUtil.buildFilters(bizModel, scopeArray);
            if (CollectionUtils.isEmpty(qFilters)) {
                LOG.debug("数据范围过滤条件为空，无法执行规则。 scopeArray :" + scopeArray);
                throw new KDBizException(ResManager.loadKDString("数据范围过滤条件为空，无法执行规则。", "DerivationConditionModeService_7", "epm-emr-business"));
            }
            // Try-with-resources closes the data set even when a batch save inside the loop
            // throws.
            try (BizResultDataSet data = DerivationRuleHelper.queryData(modelId, bizModel, qFilters)) {
                List<DerivationExpressionVO> derivationExpressions = derivationRulePageVO.getDerivationExpressions();
                List<Predicate<Map<String, Object>>> derivationExpressPredicates = DerivationRuleHelper.getExpressPredicates(bizModel, derivationExpressions);
                RowMeta rowMeta = data.getRowMeta();
                // The lambda runs once per row and changes the captured rows, line and messages
                // containers; the variables themselves are effectively final.
                data.forEachRemaining(row -> {
                    Map<String, Object> allColMap = new LinkedHashMap<>(8);
                    //对行中的每个字段赋值
                    for (Field field : rowMeta.getFields()) {
                        String dim = field.getName();
                        Object value = row.get(dim);
                        // Every field of every row is appended to line, which is logged only once
                        // after the whole data set has been read.
                        line.append(dim).append("=").append(value).append(",");
                        allColMap.put(dim, value);
                    }
                    // Conditions are tested in rule order, and the first one that matches handles
                    // the row; the return below ends the work for that row.
                    for (int i = 0; i < derivationExpressions.size(); i++) {
                        List<Pair<String, Object>> msg = new ArrayList<>(msgBase);
                        DerivationExpressionVO derivationExpressionVO = derivationExpressions.get(i);
                        Predicate<Map<String, Object>> mapPredicate = derivationExpressPredicates.get(i);
                        boolean isIn = mapPredicate.test(allColMap);
                        if (isIn) {
                            // 更新模式=空值时，目标字段/维度有值就不处理
                            if (updateSet == DerivationUpdateSetEnum.EMPTY) {
                                Object value = allColMap.get(setField);
                                // In EMPTY mode a row whose target already has a real value is
                                // skipped for this condition, and so for the rest, since each sees
                                // the same value; e.g. "USD" is skipped and the none-member number
                                // is overwritten.
                                if (null != value && !noneMemberNumber.equals(value)) {
                                    continue;
                                }
                            }
                            // The log entry for this label carries the page's target
                            // dimension/field text, not the condition's ruleset.
                            String ruleset = derivationRulePageVO.getTargetDimensionOrField();
                            msg.add(new Pair<>(ResManager.loadKDString("条件设置", "DerivationConditionModeService_9", "epm-emr-business"), ruleset));
                            String value = getSetValue(dimId, enumId, derivationExpressionVO, msg);
                            //先写入度量置空的原数据行,再写入更新后的数据行
                            Map<String, Object> delColMap = new HashMap<>(4);
                            delColMap.putAll(allColMap);
                            for (String metricFieldNumber : metricFieldNumbers) {
                                delColMap.put(metricFieldNumber, null);
                            }
                            rows.add(delColMap);
                            setUpdateValue(allColMap, setField, dataType, value);
                            rows.add(allColMap);
                            // Only the first 50 matched rows are logged, which limits the size of
                            // the trace cache entry.
                            if (messages.size() < 50) {
                                messages.add(JSON.toJSONString(msg));
                            }
                            // Each match adds two rows, so a batch is saved every 500 matches;
                            // clearing the list lets it be reused for the next batch.
                            if (rows.size() >= 1000) {
                                saveCore1(saveComInfo, rows);
                                rows.clear();
                            }
                            return;
                        }
                    }
                });
            }
            LOG.info(line + "===================================================");
            // Saves the remainder: for example, 1201 matches give 2402 rows, with saves at 1000
            // and 2000 inside the loop and the last 402 rows here.
            if (!rows.isEmpty()) {
                LOG.info(JSON.toJSONString(rows));
                saveCore1(saveComInfo, rows);
            }
        }
        return messages;
    }

    /**
     * 获取保存值
     */
    private String getSetValue(long dimId, long enumId, DerivationExpressionVO derivationExpressionVO, List<Pair<String, Object>> msg) {
        //目标维度基本属性:{"type":"dimension","number":"cur"},高级:{"type":"dimension","number":"cur","members":[{"id":501864000522281984,"number":"CAD","name":"加拿大元"}]}
        String value = null;
        // A dimension target, checked before an enum target, takes the number of the first member
        // in tardim_value; an enum target takes the "nu" property of tarenum_value.
        if (dimId > 0) {
            String tarDimValue = derivationExpressionVO.getTardim_value();
            if (!StringUtils.isEmpty(tarDimValue)) {
                JSONObject tarDimObj = JSON.parseObject(tarDimValue);
                JSONArray members = tarDimObj.getJSONArray("members");
                //取第一个成员编码
                if (null != members && !members.isEmpty()) {
                    value = members.getJSONObject(0).getString("number");
                }
                String tardim = derivationExpressionVO.getTardim();
                // The target member text is logged only when tardim_value is non-empty, even if no
                // member number could be read from it.
                msg.add(new Pair<>(ResManager.loadKDString("目标维度成员", "DerivationConditionModeService_11", "epm-emr-business"), tardim));
            }
        } else if (enumId > 0L) {
            String tarEnumValue = derivationExpressionVO.getTarenum_value();
            if (!StringUtils.isEmpty(tarEnumValue)) {
                JSONObject tarEnumObj = JSON.parseObject(tarEnumValue);
                value = tarEnumObj.getString("nu");
                String tarenum = derivationExpressionVO.getTarenum();
                msg.add(new Pair<>(ResManager.loadKDString("目标枚举", "DerivationConditionModeService_12", "epm-emr-business"), tarenum));
            }
        }
        // When no dimension or enum value was found, for example when the members array is empty,
        // the expression's plain target field text is used and logged.
        if (null == value) {
            value = derivationExpressionVO.getTarfield();
            msg.add(new Pair<>(ResManager.loadKDString("目标字段", "DerivationConditionModeService_13", "epm-emr-business"), value));
        }
        return value;
    }


    /**
     * Builds one create/update/delete request for the model and business model in saveComInfo,
     * adds every row map in list order and returns the save helper's response.
     */
    private BizDataModelCUDResponse saveCore1(RdSaveComInfo saveComInfo, List<Map<String, Object>> rows) {
        EmrModelCUDRequest emrModelCUDRequest = new EmrModelCUDRequest(saveComInfo.getModelId(), saveComInfo.getBizModelId());
        rows.forEach(emrModelCUDRequest::add);
        return EmrModelSaveServiceHelper.save(emrModelCUDRequest);
    }

    /**
     * 保存结果
     *
     * @param saveComInfo 保存条件
     * @param rows        各字段值
     * @return 返回保存的结果，包含结果code和message
     */
    private RdResultSave saveCore(RdSaveComInfo saveComInfo, List<Map<String, Object>> rows) {
        // Writes the rows as OLAP cells; a null or empty list returns a blank RdResultSave without
        // calling the OLAP service.
        RdResultSave result = new RdResultSave();
        if (null != rows && !rows.isEmpty()) {
            SaveCommandInfo info = new SaveCommandInfo();
            List<String> crossDimensions = new ArrayList<>(8);
            // The dimension columns are taken from the keys of the first non-empty row, leaving
            // out MEASURE_KEY, so every row is expected to carry the same keys.
            for (Map<String, Object> row : rows) {
                if (null != row && !row.isEmpty()) {
                    row.forEach((k, v) -> {
                        if (!DimConstant.MEASURE_KEY.equals(k)) {
                            crossDimensions.add(k);
                        }
                    });
                    // Only one row is needed to learn the column set, so the scan stops at the
                    // first non-empty row.
                    break;
                }
            }
            info.addDimensions(crossDimensions.toArray(new String[0]));
            info.setMeasures(new String[]{DimConstant.MEASURE_KEY});
            CellSet cellSets = new CellSet(crossDimensions.toArray(new String[0]), new String[]{DimConstant.MEASURE_KEY});
            for (Map<String, Object> row : rows) {
                String[] crossDims = new String[crossDimensions.size()];
                int idx = 0;
                // crossDims is filled in the order info reports its dimensions, which has to match
                // the order given to the CellSet constructor for the coordinates to line up.
                for (String dim : info.getDimensions()) {
                    crossDims[idx++] = D.s(row.get(dim));
                }
                // Date measure values are converted with OlapDateUtils before they are stored; all
                // other values are stored as they are.
                cellSets.set(crossDims, row.get(DimConstant.MEASURE_KEY) instanceof Date ? OlapDateUtils.parseOlapDate((Date) row.get(DimConstant.MEASURE_KEY)) : row.get(DimConstant.MEASURE_KEY));
            }
            VerifyResult vr = RdServiceFactory.olapSave(OlapSaveParameter.of(BizModelServiceHelper.getBizModelCube(saveComInfo.getModelId(), saveComInfo.getBizModelId()), saveComInfo.getModelId(), info, cellSets, true, true, DataTraceUtils.getTraceInfoParam(saveComInfo)));
            // The code is set to 200 whenever the save call returns, and the message holds the
            // verify result's text.
            result.setCode(200);
            result.setMessage(vr.toString());
            return result;
        }

        return result;
    }
}
