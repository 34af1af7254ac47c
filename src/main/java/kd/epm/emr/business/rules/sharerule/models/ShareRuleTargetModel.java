/*
 * Turns a share rule's target settings into a per-field mapping that writes computed share rows as
 * target-model records, plus the layout of those rows. The constructor runs init, which resolves
 * target metric numbers, fills targetCondition and targetValue from the storage settings and, when
 * the keep-no-hit flag is "1", fills the no-hit maps, then hands the collected source metric
 * references to the base model. At write time mappingField or mappingNoHitField looks up one
 * field: a condition entry is evaluated against the row, otherwise a fixed value is returned.
 * getRowMeta builds the output layout on first use and caches it; in debug mode the layout also
 * holds prefixed raw source, factor and hidden columns.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.enums.SaveResultTypeEnum;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ShareRuleTargetModel {


    /**
     * Shared base model that supplies the page settings and the source and factor biz model beans;
     * at the end of init it also receives the list of referenced source metric fields.
     */
    private final ShareRuleBaseModel shareRuleBaseModel;

    /**
     * Keyed by target field number; each entry derives its value from the row, either as a
     * reference to a source or factor field or as a chain of condition expressions. Metric fields
     * map to source metrics by position. In mappingField this map wins over targetValue.
     */
    private final Map<String, ShareTargetModelMappingField> targetCondition = new HashMap<>(16);
    /**
     * Fixed member numbers for fields that reference no other field; read only when
     * targetCondition has no entry for the field.
     */
    private final Map<String, String> targetValue = new HashMap<>(16);


    /**
     * Counterparts used by mappingNoHitField; filled only when keep-no-hit is "1", so otherwise
     * every non-debug lookup there yields null.
     */
    private final Map<String, ShareTargetModelMappingField> noHitTargetCondition = new HashMap<>(16);
    private final Map<String, String> noHitTargetValue = new HashMap<>(16);

    private ShareRuleTargetPageVo shareRuleTargetPageVo;
    /**
     * Set on the first getRowMeta call and returned unchanged afterwards.
     */
    private RowMeta rowMeta;

    /**
     * Target metric numbers in the order of the target field id list, plus whatever
     * ShareRuleHelper adds. Index i pairs with index i of sourceMetricNumbers.
     */
    private List<String> metricNumbers;
    private List<String> sourceMetricNumbers;

    private Integer scale;

    /**
     * Source metric fields referenced by import settings or source conditions; filled while init
     * runs and passed by reference to the base model. Repeated references are added again, since
     * this is a list.
     */
    private final List<String> refSourceModelMetricFieldNumbers = new ArrayList<>(10);
    /**
     * Target biz model, assigned last in init and read by throwException when a mapped value is
     * null.
     */
    private BizModelBean bizModelBean;


    /**
     * Construction can throw KDBizException when the source and target metric counts differ or a
     * no-hit setting references the factor model.
     */
    public ShareRuleTargetModel(ShareRuleBaseModel shareRuleBaseModel) {
        this.shareRuleBaseModel = shareRuleBaseModel;
        init();
    }

    public ShareRuleTargetPageVo getShareRuleTargetPageVo() {
        return shareRuleTargetPageVo;
    }

    public void setShareRuleTargetPageVo(ShareRuleTargetPageVo shareRuleTargetPageVo) {
        this.shareRuleTargetPageVo = shareRuleTargetPageVo;
    }

    public ShareRuleBaseModel getShareRuleBaseModel() {
        return shareRuleBaseModel;
    }

    public Collection<String> getMetricNumbers() {
        return metricNumbers;
    }

    public long getModelId() {
        return shareRuleBaseModel.getModelId();
    }

    public long getBizModelId() {
        return shareRuleTargetPageVo.getBizModelId();
    }

    /**
     * Order matters: metricNumbers must exist before createTargetCondition compares and pairs it
     * with the source metrics, createNoHitTargetCondition reuses sourceMetricNumbers set there,
     * and the reference list is handed over only after both have added to it.
     */
    private void init() {
        shareRuleTargetPageVo = shareRuleBaseModel.getShareRuleTargetPageVo();
        ShareRulePageVo shareRulePageVo = shareRuleBaseModel.getShareRulePageVo();
        scale = shareRulePageVo.getResultPrecision();
        List<Long> fieldIdList = shareRuleTargetPageVo.getFieldIdList();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.shareRuleBaseModel.getModelId()).getBizModelById(shareRuleTargetPageVo.getBizModelId());
        metricNumbers = fieldIdList.stream()
                .map(fieldId -> bizModelBean.getBizModelDim(fieldId).getNumber())
                .collect(Collectors.toList());

        // ShareRuleHelper gets the list before the size check against the source metrics, so
        // anything it adds counts toward that check.
        ShareRuleHelper.addDefaultMetricNumber(metricNumbers);
        createTargetCondition(bizModelBean);
        if ("1".equals(shareRuleTargetPageVo.getKeepNoHitSourceData())) {
            createNoHitTargetCondition(bizModelBean);
        }
        getShareRuleBaseModel().setTargetRefSourceMetricFieldNumbers(this.refSourceModelMetricFieldNumbers);

        this.bizModelBean = bizModelBean;
    }


    private void createTargetCondition(BizModelBean bizModelBean) {

        List<ShareRuleTargetStoragePageVo> shareRuleStoragePageVoList = this.shareRuleTargetPageVo.getShareRuleStoragePageVoList();

        shareRuleStoragePageVoList.forEach(shareRuleStoragePageVo -> {
            Long fieldId = shareRuleStoragePageVo.getFieldId();
            IBizModelDim field = bizModelBean.getBizModelDim(fieldId);
            ShareRuleTargetValueVo memberValueValue = shareRuleStoragePageVo.getMemberValueValue();
            // The import or fixed setting is registered first; the condition-expression overload
            // below puts under the same field number, so expressions replace an import reference,
            // while a fixed value stays in targetValue but is shadowed.
            addMappingField(field, memberValueValue);

            if (memberValueValue != null) {
                List<ShareRuleTargetCondtionExpressPageVo> condExpressValue = memberValueValue.getConditionExpressVoList();
                addMappingField(field, condExpressValue);
            }
        });


        List<Long> sourceFieldIdList = shareRuleBaseModel.getShareRuleOriginPageVo().getFieldIdList();
        BizModelBean sourceBizModelBean = EpbsModelCacheHelper.get(this.shareRuleBaseModel.getModelId()).getBizModelById(this.shareRuleBaseModel.getShareRuleOriginPageVo().getBizModelId());
        sourceMetricNumbers = sourceFieldIdList.stream()
                .map(sourceFieldId -> sourceBizModelBean.getBizModelDim(sourceFieldId).getNumber())
                .collect(Collectors.toList());

        // With no source metric field ids the mapped list is empty and MEASURE_KEY becomes the
        // single source metric, so the target must then also have exactly one metric.
        if (CollectionUtils.isEmpty(sourceFieldIdList)) {
            sourceMetricNumbers.add(DimConstant.MEASURE_KEY);
        }
        // Metrics are paired by index, so the counts must match; e.g. two target metrics against
        // one source metric stops the rule here.
        if(sourceMetricNumbers.size() != metricNumbers.size()){
            throw new KDBizException(ResManager.loadKDString("源和目标设置的度数量不一致，无法进行分摊，请修改设置。", "ShareRuleTargetModel_1", "epm-emr-business"));
        }

        // E.g. target [a, b] and source [x, y] give a→x and b→y. These puts run after the storage
        // loop, so they replace any storage setting made for a metric field.
        for (int i = 0; i < metricNumbers.size(); i++) {
            targetCondition.put(metricNumbers.get(i), new ShareTargetModelMappingField(metricNumbers.get(i), sourceMetricNumbers.get(i), ShareRuleModelMappingEnum.SOURCE));
        }
    }


    /**
     * Builds one function per expression, in list order, and registers a single entry that asks
     * them in turn.
     */
    private void addMappingField(IBizModelDim field, List<ShareRuleTargetCondtionExpressPageVo> condExpressValue) {
        if (CollectionUtils.isEmpty(condExpressValue)) {
            return;
        }
        List<BiFunction<Row, Set<String>, String>> functionList = new ArrayList<>();
        condExpressValue.forEach(shareRuleTargetCondtionExpressPageVo -> {
            List<RuleScopeDim> originConditionValue = shareRuleTargetCondtionExpressPageVo.getOriginConditionValue();
            // Filters are built once here and captured by the lambda, not rebuilt per row;
            // building source filters also records referenced source metrics.
            Map<String, QFilter> sourceFilterMap = buildFilters(originConditionValue, ShareRuleModelMappingEnum.SOURCE);

            List<RuleScopeDim> factorConditionValue = shareRuleTargetCondtionExpressPageVo.getFactorConditionValue();
            Map<String, QFilter> factorFilterMap = buildFilters(factorConditionValue, ShareRuleModelMappingEnum.FACTOR);

            functionList.add((row, amortizeFields) -> {
                // Both the source and factor filters must match; factor columns listed in
                // amortizeFields are read from their amortized copies.
                if (matchCondition(row, sourceFilterMap, ShareRuleModelMappingEnum.SOURCE) && matchCondition(row, factorFilterMap, ShareRuleModelMappingEnum.FACTOR, amortizeFields)) {
                    // A field without a dimension id takes the expression's free text; a dimension
                    // field takes the number of the first configured target member.
                    if (IDUtils.isNull(field.getDimensionId())) {
                        return shareRuleTargetCondtionExpressPageVo.getTargetFieldText();
                    } else {
                        return shareRuleTargetCondtionExpressPageVo.getTargetMemberValue().getMembers().get(0).getNumber();
                    }
                }
                return null;
            });
        });


        // The first non-null result wins, so an earlier expression has priority over a later one;
        // when none matches the value is null, which mappingField rejects for valid dimension
        // fields.
        targetCondition.put(field.getNumber(), new ShareTargetModelMappingField(field.getNumber(), (row, amortizeFields) -> functionList.stream().map(function -> function.apply(row, amortizeFields)).filter(Objects::nonNull).findFirst().orElse(null)));
    }

    private boolean matchCondition(Row row, Map<String, QFilter> filterMap, ShareRuleModelMappingEnum shareRuleModelMappingEnum) {
        return matchCondition(row, filterMap, shareRuleModelMappingEnum, Collections.emptySet());
    }

    /**
     * All filters must match (logical AND), and an empty or missing map counts as a match.
     */
    private boolean matchCondition(Row row, Map<String, QFilter> filterMap, ShareRuleModelMappingEnum shareRuleModelMappingEnum, Set<String> amortizeFields) {
        if (MapUtils.isEmpty(filterMap)) {
            return true;
        }
        BizModelBean bizModelBean;

        if (shareRuleModelMappingEnum == ShareRuleModelMappingEnum.SOURCE) {
            bizModelBean = shareRuleBaseModel.getSourceBizModelBean();
        } else if (shareRuleModelMappingEnum == ShareRuleModelMappingEnum.FACTOR) {
            bizModelBean = shareRuleBaseModel.getFactorBizModelBean();
        } else {
            // Mapping kinds other than source and factor are not filtered and always match.
            return true;
        }


        for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
            String fieldNumber = entry.getKey();
            String rowFieldKey;

            // Amortized factor fields are read under the alias plus "$amortize_" plus the field
            // number; e.g. alias A and field entity give column "A$amortize_entity".
            if (shareRuleModelMappingEnum == ShareRuleModelMappingEnum.FACTOR && amortizeFields.contains(fieldNumber)) {
                rowFieldKey = shareRuleModelMappingEnum.getAlias() + "$amortize_" + fieldNumber;
            } else {
                rowFieldKey = shareRuleModelMappingEnum.getAlias() + fieldNumber;
            }

            String rowValue = row.getString(rowFieldKey);
            // The filter is tested with the field's data type and whether that model is
            // multi-model.
            boolean matched = RuleUtil.isInScope(rowValue, entry.getValue(), bizModelBean.getBizModelDim(fieldNumber).getDataType(), bizModelBean.isMultiModel());
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    /**
     * Produces one filter per field number; conditions whose id is unknown in the model, or whose
     * filter comes back null, are skipped, and a later condition on the same field replaces an
     * earlier one.
     */
    private Map<String, QFilter> buildFilters(List<RuleScopeDim> conditionValue, ShareRuleModelMappingEnum shareRuleModelMappingEnum) {
        Map<String, QFilter> filterMap = new HashMap<>();
        if (CollectionUtils.isEmpty(conditionValue)) {
            return filterMap;
        }
        BizModelBean bizModelBean;

        if (shareRuleModelMappingEnum == ShareRuleModelMappingEnum.SOURCE) {
            bizModelBean = shareRuleBaseModel.getSourceBizModelBean();
        } else if (shareRuleModelMappingEnum == ShareRuleModelMappingEnum.FACTOR) {
            bizModelBean = shareRuleBaseModel.getFactorBizModelBean();
        } else {
            return filterMap;
        }


        conditionValue.forEach(originCondition -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(originCondition.getLongId());
            if (bizModelDim == null) {
                return;
            }

            // Side effect: source-side metric conditions are recorded so the base model knows
            // which source metrics are needed.
            if (shareRuleModelMappingEnum == ShareRuleModelMappingEnum.SOURCE && bizModelDim.isMetric()) {
                this.refSourceModelMetricFieldNumbers.add(bizModelDim.getNumber());
            }
            QFilter qFilter = RuleUtil.buildFilter(bizModelDim, originCondition, bizModelBean.isMultiModel());
            if (qFilter != null) {
                filterMap.put(bizModelDim.getNumber(), qFilter);
            }
        });
        return filterMap;
    }

    public Integer getScale() {
        return scale;
    }

    /**
     * Registers a target field either as a reference to another model's field or as a fixed member
     * value.
     */
    private void addMappingField(IBizModelDim field, ShareRuleTargetValueVo memberValueValue) {
        if (memberValueValue == null) {
            return;
        }
        String importSettingValue = memberValueValue.getImportSettingValue();
        if (StringUtils.isNotEmpty(importSettingValue)) {
            // The import setting has the form modelNumber.fieldNumber and must contain a dot; the
            // limit of 2 keeps later dots in the field part, e.g. "M1.a.b" gives "a.b".
            String[] bizModelNumberAndFieldNumber = importSettingValue.split("\\.", 2);
            String refFieldNumber = bizModelNumberAndFieldNumber[1];
            // Only the ORIGIN source code maps to the source model; any other code is treated as
            // the factor model.
            ShareRuleModelMappingEnum shareRuleModelMappingEnum = memberValueValue.getSource().equals(ShareRuleSourceEnum.ORIGIN.getCode()) ? ShareRuleModelMappingEnum.SOURCE : ShareRuleModelMappingEnum.FACTOR;

            if (shareRuleModelMappingEnum == ShareRuleModelMappingEnum.SOURCE) {
                IBizModelDim bizModelDim = getShareRuleBaseModel().getSourceBizModelBean().getBizModelDim(refFieldNumber);
                if (bizModelDim.isMetric()) {
                    refSourceModelMetricFieldNumbers.add(bizModelDim.getNumber());
                }
            }
            targetCondition.put(field.getNumber(), new ShareTargetModelMappingField(field.getNumber(), refFieldNumber, shareRuleModelMappingEnum));
        } else {
            // Only the first member is used; with no members nothing is stored and the field maps
            // to null.
            RuleScopeDim value = memberValueValue.getMemberValueValue();
            if (value != null && CollectionUtils.isNotEmpty(value.getMembers())) {
                targetValue.put(field.getNumber(), value.getMembers().get(0).getConverJsNumber());
            }
        }
    }


    /*
     * 未命中源数据的存储设置：字段取固定值、引用源模型字段，或按源模型条件匹配
     * */
    private void createNoHitTargetCondition(BizModelBean bizModelBean) {

        // Differs from createTargetCondition: unknown fields and settings without a value are
        // skipped, references must point to the source model, and condition expressions test
        // source filters only.
        List<ShareRuleTargetStoragePageVo> noHitStorageList = shareRuleTargetPageVo.getNoHitFactorStoragePageVoList();

        noHitStorageList.forEach(storagePageVo -> {
            Long fieldId = storagePageVo.getFieldId(); // 目标设置页选择的字段
            IBizModelDim field = bizModelBean.getBizModelDim(fieldId);
            if (field == null) {
                return;
            }

            ShareRuleTargetValueVo memberValueValue = storagePageVo.getMemberValueValue();
            if (memberValueValue == null) {
                return;
            }
            // 只允许引用源模型字段, 不允许引用因子模型
            String importSettingValue = memberValueValue.getImportSettingValue();
            if (StringUtils.isNotEmpty(importSettingValue)) {

                // No-hit rows have no factor data, so a factor reference is rejected with
                // KDBizException naming the field.
                if (!ShareRuleSourceEnum.ORIGIN.getCode().equals(memberValueValue.getSource())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("未命中的源数据存储设置字段“%s”不允许引用因子模型，请检查设置。", "ShareRuleTargetModel_3", "epm-emr-business"), field.getNumber()));
                }

                String[] bizModelNumberAndFieldNumber = importSettingValue.split("\\.", 2);
                String refFieldNumber = bizModelNumberAndFieldNumber[1];
                IBizModelDim srcDim = getShareRuleBaseModel().getSourceBizModelBean().getBizModelDim(refFieldNumber);
                // Here a reference missing from the source model is tolerated; it is simply not
                // recorded as a metric.
                if (srcDim != null && srcDim.isMetric()) {
                    refSourceModelMetricFieldNumbers.add(srcDim.getNumber());
                }

                noHitTargetCondition.put(field.getNumber(), new ShareTargetModelMappingField(field.getNumber(), refFieldNumber, ShareRuleModelMappingEnum.SOURCE));
            } else {
                RuleScopeDim value = memberValueValue.getMemberValueValue();
                if (value != null && CollectionUtils.isNotEmpty(value.getMembers())) {
                    noHitTargetValue.put(field.getNumber(), value.getMembers().get(0).getConverJsNumber());
                }
            }


            // 条件表达式覆盖上面的设置
            List<ShareRuleTargetCondtionExpressPageVo> condExpressValue = memberValueValue.getConditionExpressVoList();
            if (CollectionUtils.isNotEmpty(condExpressValue)) {
                // Each function ignores amortizeFields, since only source conditions are checked;
                // the first non-null result in list order wins, as in the main mapping.
                List<BiFunction<Row, Set<String>, String>> functionList = new ArrayList<>();

                condExpressValue.forEach(expressVo -> {
                    // 只有源模型有条件
                    Map<String, QFilter> sourceFilterMap = buildFilters(expressVo.getOriginConditionValue(), ShareRuleModelMappingEnum.SOURCE);

                    functionList.add((row, amortizeFields) -> {
                        if (matchCondition(row, sourceFilterMap, ShareRuleModelMappingEnum.SOURCE)) {
                            if (IDUtils.isNull(field.getDimensionId())) {
                                return expressVo.getTargetFieldText();
                            } else {
                                return expressVo.getTargetMemberValue().getMembers().get(0).getNumber();
                            }
                        }
                        return null;
                    });
                });

                noHitTargetCondition.put(field.getNumber(), new ShareTargetModelMappingField(field.getNumber(), (row, amortizeFields) -> functionList.stream().map(f -> f.apply(row, amortizeFields)).filter(Objects::nonNull).findFirst().orElse(null)));
            }
        });

        // 度字段直接取源模型对应的度值
        for (int i = 0; i < metricNumbers.size(); i++) {
            // Same positional pairing as the main mapping, relying on sourceMetricNumbers set
            // earlier in createTargetCondition during init.
            noHitTargetCondition.put(metricNumbers.get(i), new ShareTargetModelMappingField(metricNumbers.get(i), sourceMetricNumbers.get(i), ShareRuleModelMappingEnum.SOURCE));
        }
    }


    /**
     * Debug columns are copied straight from the row; otherwise a condition entry is evaluated,
     * and a null result throws only outside debug and only for fields with a valid dimension id.
     */
    public Object mappingNoHitField(String field, Row row) {
        if (shareRuleBaseModel.isDebug() && isDebugField(field)) {
            return row.get(field);
        }
        if (noHitTargetCondition.containsKey(field)) {
            ShareTargetModelMappingField mappingField = noHitTargetCondition.get(field);
            Object mappingFieldValue = mappingField.getMappingFieldValue(row);
            if (throwException(field, mappingFieldValue)) {
                throw new KDBizException(String.format(ResManager.loadKDString("未命中源数据生成结果时匹配不到字段“%s”在未命中存储设置里的条件，请检查设置。", "ShareRuleTargetModel_4", "epm-emr-business"), field));
            }
            return mappingFieldValue; // 可能为null
        }
        return noHitTargetValue.get(field); // 可能为null
    }

    /**
     * Uses the row-only evaluation of the mapping entry, so amortized factor columns are not
     * redirected as in the three-argument overload.
     */
    public Object mappingField(String field, Row row) {
        if (shareRuleBaseModel.isDebug() && isDebugField(field)) {
            return row.get(field);
        }
        if (targetCondition.containsKey(field)) {
            ShareTargetModelMappingField mappingField = targetCondition.get(field);
            Object mappingFieldValue = mappingField.getMappingFieldValue(row);

            if (throwException(field, mappingFieldValue)) {
                throw new KDBizException(String.format(ResManager.loadKDString("生成的结果数据匹配不到字段“%s”在结果存储设置里的条件，请检查结果存储设置。", "ShareRuleTargetModel_2", "epm-emr-business"), field));
            }

            return mappingFieldValue; // 可能为null
        }
        return targetValue.get(field); // 可能为null
    }

    /**
     * 非调试模式下值为空且字段是有效维度时需要抛出异常
     */
    private boolean throwException(String field, Object mappingFieldValue) {
        if (!shareRuleBaseModel.isDebug() && mappingFieldValue == null) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
            // Text fields and names not found in the target model may stay null without an error.
            return bizModelDim != null && LongUtil.isvalidLong(bizModelDim.getDimensionId());
        }
        return false;
    }

    /**
     * Variant used when some factor fields were amortized, passing their numbers down to condition
     * evaluation.
     */
    public Object mappingField(String field, Row row, Set<String> amortizeFields) {
        if (shareRuleBaseModel.isDebug() && isDebugField(field)) {
            return row.get(field);
        }
        if (targetCondition.containsKey(field)) {
            ShareTargetModelMappingField mappingField = targetCondition.get(field);
            // A direct reference to an amortized factor field reads the "$amortize_" column and
            // returns it unchecked, bypassing the null check below.
            if (mappingField.getShareModelMappingEnum() == ShareRuleModelMappingEnum.FACTOR && amortizeFields.contains(mappingField.getMappingFieldNumber())) {
                return row.get(mappingField.getShareModelMappingEnum().getAlias() + "$amortize_" + mappingField.getMappingFieldNumber());
            }

            Object mappingFieldValue = mappingField.getMappingFieldValue(row, amortizeFields);
            if (throwException(field, mappingFieldValue)) {
                throw new KDBizException(String.format(ResManager.loadKDString("生成的结果数据匹配不到字段“%s”在结果存储设置里的条件，请检查结果存储设置。", "ShareRuleTargetModel_2", "epm-emr-business"), field));
            }

            return mappingFieldValue; // 可能为null
        }
        return targetValue.get(field); // 可能为null
    }


    /**
     * Debug columns are recognized only by the raw source, raw factor or hidden alias prefix.
     */
    public boolean isDebugField(String field) {
        return field.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias()) || field.startsWith(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias()) || field.startsWith(ShareRuleModelMappingEnum.HIDDEN.getAlias());
    }

    /**
     * Columns in order: unprefixed storage fields, target metrics or MEASURE_KEY, the factor
     * ratio, every non-metric source dimension with the raw source prefix, source metrics or
     * MEASURE_KEY, then the hidden color field.
     */
    public RowMeta getDebugRowMeta() {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(shareRuleBaseModel.getModelId());
        List<Pair<String, DataType>> pairFields = new ArrayList<>();
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(shareRuleTargetPageVo.getBizModelId());
        List<Long> targetFields = shareRuleTargetPageVo.getShareRuleStoragePageVoList().stream()
                .map(ShareRuleTargetStoragePageVo::getFieldId)
                .collect(Collectors.toList());
        addFields(bizModelBean, pairFields, "", targetFields);
        // 目标模型度字段
        addFields(bizModelBean, pairFields, "", shareRuleTargetPageVo.getFieldIdList());
        if (CollectionUtils.isEmpty(shareRuleTargetPageVo.getFieldIdList())) {
            pairFields.add(getPairByNumberAndType("", DimConstant.MEASURE_KEY, DataType.StringType));
        }
        // 分摊系数
        pairFields.add(getPairByNumberAndType(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias(), "$ratio", DataType.BigDecimalType));
        // 原始模型字段
        ShareRuleOriginPageVo shareRuleOriginPageVo = shareRuleBaseModel.getShareRuleOriginPageVo();
        Long originBizModelId = shareRuleOriginPageVo.getBizModelId();
        BizModelBean originBizModelBean = epbsModelCache.getBizModelById(originBizModelId);
        originBizModelBean.getBizModelDimCollection().stream().
                filter(bizModelDim -> !bizModelDim.isMetric())
                .map(bizModelDim -> getPairByBizModelDim(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias(), bizModelDim))
                .forEach(pairFields::add);
        addFields(originBizModelBean, pairFields, ShareRuleModelMappingEnum.RAW_SOURCE.getAlias(), shareRuleOriginPageVo.getFieldIdList());
        if (CollectionUtils.isEmpty(shareRuleOriginPageVo.getFieldIdList())) {
            pairFields.add(getPairByNumberAndType(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias(), DimConstant.MEASURE_KEY, DataType.StringType));
        }
        // 隐藏的颜色字段
        pairFields.add(getPairByNumberAndType(ShareRuleModelMappingEnum.HIDDEN.getAlias(), "colorfield", DataType.StringType));
        // No field beans are passed, so every column comes from the name and type pairs.
        return ShareRuleHelper.createRowMeta(new ArrayList<>(0), pairFields);

    }


    private void addFields(BizModelBean bizModelBean, List<Pair<String, DataType>> pairFields, String prefix, List<Long> fieldIdList) {
        // Each id is resolved in the given model and added with the prefix joined to the field
        // number.
        fieldIdList.forEach(fieldId -> pairFields.add(getPairByBizModelDim(prefix, bizModelBean.getBizModelDim(fieldId))));
    }

    @NotNull
    private Pair<String, DataType> getPairByBizModelDim(String prefix, IBizModelDim bizModelDim) {
        return getPairByNumberAndType(prefix, bizModelDim.getNumber(), ShareRuleHelper.getDataType(bizModelDim));
    }

    @NotNull
    private Pair<String, DataType> getPairByNumberAndType(String prefix, String number, DataType dataType) {
        return Pair.onePair(prefix + number, dataType);
    }


    /**
     * The first call decides between the debug and normal layout, and later calls return that
     * cached choice.
     */
    public RowMeta getRowMeta() {
        if (rowMeta != null) {
            return rowMeta;
        }

        if (getShareRuleBaseModel().isDebug()) {
            this.rowMeta = getDebugRowMeta();
            return rowMeta;
        }

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(shareRuleBaseModel.getModelId()).getBizModelById(shareRuleTargetPageVo.getBizModelId());
        List<IBizModelDim> fieldBeans = this.shareRuleTargetPageVo.getShareRuleStoragePageVoList()
                .stream()
                .map(vo -> bizModelBean.getBizModelDim(vo.getFieldId()))
                .collect(Collectors.toList());

        List<Pair<String, DataType>> otherMetricNumbers = new ArrayList<>();
        // Metrics found in the target model keep their own type; others, such as those added by
        // ShareRuleHelper that are not model fields, become BigDecimal columns.
        metricNumbers.forEach(metricNumber -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(metricNumber);
            if (bizModelDim == null) {
                otherMetricNumbers.add(Pair.onePair(metricNumber, DataType.BigDecimalType));
            } else {
                fieldBeans.add(bizModelDim);
            }
        });

        this.rowMeta = ShareRuleHelper.createRowMeta(fieldBeans, otherMetricNumbers);
        return rowMeta;
    }

    public Collection<String> getSourceMetricNumbers() {
        return sourceMetricNumbers;
    }

    /**
     * Results accumulate only outside debug mode and when the save result type is ACCUMULATE.
     */
    public boolean isIncrement() {
        return !shareRuleBaseModel.isDebug() && SaveResultTypeEnum.ACCUMULATE.getValue().equals(shareRuleBaseModel.getShareRulePageVo().getSaveResultType());
    }

}
