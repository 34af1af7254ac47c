/*
 * Manages share factors: it builds field metadata for a factor's dimension fields from the model
 * caches, turns static factor entry rows into value objects stored as JSON, and saves, updates,
 * deletes or toggles factor records. doSave and doUpdate both go through
 * buildShareFactorProperties, which calls buildFields and then staticEntryData2VOList;
 * getStaticFactorData and getStaticSumFactorData later parse that JSON back. Delete and disable
 * first drop any factor still referenced by a rule, and they return those rules. Entry column
 * names come from getSignByNumber and getDimValueId, so readers and writers of entry rows must use
 * the same helpers. Further helpers total metric values by group key and build query filters from
 * data-range JSON.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorAmortizeSpecMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class ShareFactorHelper {

    /**
     * Suffix of the entry column that holds a row's factor value; it is always passed through
     * getSignByNumber before use.
     */
    public static final String NUMBERVALUE = "xhgbsharefactor_val";
    /**
     * Prefix of entry columns that hold a field's value; getSignByNumber adds it and
     * getNumberBySign strips it.
     */
    public static final String SIGN = "wn_sign_";
    /**
     * Prefix of entry columns that hold a selected member id, built by getDimValueId.
     */
    private static final String F7_IDPREFIX = "f7wnmemberid_";
    private static final String BIZ_MODEL = "bizmodel";
    /**
     * Used as both the contextData key and the entity property name, so the value is copied across
     * unchanged.
     */
    public static final String VALUE_TYPE = "valuetype";


    /**
     * Returns an empty list for a null or zero id, a missing factor, or a factor with no
     * dimension-field rows. Otherwise it collects each row's beanid in stored order and delegates
     * to buildFields with the factor's own model and bizmodel ids.
     */
    public static List<FieldInfo> getFieldsByFactorId(Long shareFactorId) {
        if (shareFactorId == null || shareFactorId == 0) {
            return Collections.emptyList();
        }
        QFilter idFilter = new QFilter("id", "=", shareFactorId);
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle("emr_sharefactor_entity",
                "model.id,bizmodel.id,emr_sharefactor_dimfield.id,emr_sharefactor_dimfield.beanid", new QFilter[]{idFilter});
        if (shareFactor == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection dimFields = shareFactor.getDynamicObjectCollection("emr_sharefactor_dimfield");
        if (CollectionUtils.isEmpty(dimFields)) {
            return Collections.emptyList();
        }
        List<Long> dimFieldIds = dimFields.stream().map(d -> d.getLong("beanid")).collect(Collectors.toList());
        return buildFields(shareFactor.getLong("model.id"), shareFactor.getLong("bizmodel.id"), dimFieldIds);
    }

    /**
     * An empty id collection returns before any cache lookup, so a missing bizmodel only raises
     * the business exception when there are ids to resolve. Ids the bizmodel does not know are
     * skipped, so the result can be shorter than the input. Input order is kept.
     */
    public static List<FieldInfo> buildFields(Long modelId, Long bizModelId, Collection<Long> beanIds) {
        if (CollectionUtils.isEmpty(beanIds)) {
            return Collections.emptyList();
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        if (bizModel == null) {
            throw new KDBizException(ResManager.loadKDString("分摊因子的数据模型不存在或已被删除，请重新设置有效内容。",
                    "ShareFactorHelper_1", "epm-emr-business", new Object[0]));
        }
        List<FieldInfo> fieldInfoList = new ArrayList<>(beanIds.size());
        for (Long beanId : beanIds) {
            IBizModelDim bizModelDim = bizModel.getBizModelDim(beanId);
            if (bizModelDim == null) {
                continue;
            }
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setId(beanId);
            // Every field produced here is marked required and not unique.
            fieldInfo.setRequest(true);
            fieldInfo.setUnique(false);
            // The dimension is read through BizModelFieldBean, so a bizmodel dim of another
            // implementation type would fail this cast.
            BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelDim;
            fieldInfo.setDimId(relationFieldBean.getDimensionId());
            fieldInfo.setNumber(relationFieldBean.getNumber());
            fieldInfo.setName(relationFieldBean.getNameString());
            fieldInfo.setType(relationFieldBean.getDataType());
            fieldInfo.setFieldLength(relationFieldBean.getFieldSize());
            // For enum fields the options list is built from the enum's value map in its iteration
            // order. If the enum allows detail, only leaf values are offered; otherwise every
            // value is offered. The enum id and the (possibly empty) item list are set even when
            // the enum bean is null, but then the show type stays unset.
            if (BizModelErDataTypeEnum.ENUMTP == bizModelDim.getDataType()) {
                List<Pair<String, Object>> eunmList = new ArrayList<>(16);
                EnumBean enumBean = EpbsEnumCacheHelper.get(modelId, (bizModelDim.getEnumId())).getEnum();
                if (enumBean != null) {
                    enumBean.getEnumValueBeanMap().forEach((key, value) -> {
                        if (enumBean.getAllowDetail()) {
                            if (value.getLeaf()) {
                                eunmList.add(Pair.onePair(key, value.getNameString()));
                            }
                        } else {
                            eunmList.add(Pair.onePair(key, value.getNameString()));
                        }
                    });
                    fieldInfo.setEunmShowType(enumBean.getSelectType());
                }
                fieldInfo.setEunmItems(eunmList);
                fieldInfo.setEunmId(bizModelDim.getEnumId());
            }
            fieldInfoList.add(fieldInfo);
        }
        return fieldInfoList;
    }

    /**
     * 静态分摊因子明细 数据库值转换为对象 <br>
     * SIGN + 维度number 字段 为维度成员 <br>
     * SIGN + 度量number 字段 为度量值
     */
    public static List<ShareFactorStaticEntryDataVO> staticEntryData2VOList(Long modelId, DynamicObjectCollection entryEntity, List<FieldInfo> fields) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }
        List<ShareFactorStaticEntryDataVO> dataList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            //每条明细数据
            ShareFactorStaticEntryDataVO dataVO = new ShareFactorStaticEntryDataVO();
            List<ShareFactorStaticEntryDataVO.ColData> colDataList = new ArrayList<>(fields.size());
            for (FieldInfo field : fields) {
                ShareFactorStaticEntryDataVO.ColData colData = new ShareFactorStaticEntryDataVO.ColData();
                Long dimensionId = field.getDimId();
                String fieldNumber = field.getNumber();
                colData.setBeanId(field.getId());
                colData.setNumber(fieldNumber);
                // A dimension id of zero marks a metric field. It has no member column, so only
                // its value column is read below.
                if (dimensionId != 0) {//度量维是不存在的
                    long memberId = dynamicObject.getLong(getDimValueId(fieldNumber));
                    colData.setMemberId(memberId);
                    // A member id of zero means nothing was picked and leaves the member number
                    // empty. A non-zero id missing from the member cache aborts the whole
                    // conversion.
                    if (memberId != 0L) {
                        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
                        MemberBean member = epbsMemberCache.getMember(memberId);
                        if (member != null) {
                            colData.setMemberNum(member.getNumber());
                        } else {
                            throw new KDBizException(ResManager.loadKDString("第%1$s行%2$s的成员不存在，请重新维护。",
                                    "ShareFactorHelper_2", "epm-emr-business", new Object[]{(dataList.size() + 1), field.getName()}));
                        }
                    }
                }
                // Field number "Amount" maps to column "wn_sign_amount". A null column leaves val
                // unset.
                String sign = getSignByNumber(fieldNumber);
                if (dynamicObject.get(sign) != null) {
                    // Datetime values are stored as formatted strings so the JSON holds text, not
                    // a date object; other types keep their raw value.
                    if (BizModelErDataTypeEnum.DATETIME == field.getType()) {
                        colData.setVal(DateTimeUtils.format(dynamicObject.getDate(sign)));
                    } else {
                        colData.setVal(dynamicObject.get(sign));
                    }
                }
                colDataList.add(colData);
            }
            // The row value is stored as text; a null value column leaves the VO's value unset.
            if (dynamicObject.get(getSignByNumber(NUMBERVALUE)) != null) {
                dataVO.setValue(dynamicObject.get(getSignByNumber(NUMBERVALUE)).toString());
            }
            dataVO.setColDataList(colDataList);
            dataList.add(dataVO);
        }
        return dataList;
    }

    /**
     * "dept" becomes "f7wnmemberid_dept". Unlike getSignByNumber, no case folding or alias
     * stripping is applied.
     */
    public static String getDimValueId(String fieldNumber) {
        return F7_IDPREFIX + fieldNumber;
    }

    /**
     * A leading FACTOR alias is stripped once, then SIGN is prepended and the result lowercased
     * with a fixed English locale, so default-locale case rules cannot change column names.
     * "Amount" and FACTOR alias + "Amount" both give "wn_sign_amount".
     */
    public static String getSignByNumber(String fieldNumber) {
        if (fieldNumber.startsWith(ShareRuleModelMappingEnum.FACTOR.getAlias())) {
            fieldNumber = fieldNumber.substring(ShareRuleModelMappingEnum.FACTOR.getAlias().length());
        }
        return (SIGN + fieldNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Only strips SIGN. It does not restore the case or the alias that getSignByNumber removed.
     * Null or empty input gives "", and input without the prefix is returned as is.
     */
    public static String getNumberBySign(String sign) {
        if (StringUtils.isEmpty(sign)) {
            return "";
        }
        if (sign.startsWith(SIGN)) {
            return sign.substring(SIGN.length());
        }
        return sign;
    }

    /**
     * Builds an unsaved bos_user object with only its id set to the current user, for use as a
     * reference value in creator and modifier fields.
     */
    public static DynamicObject getUser() {
        RequestContext requestContext = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", requestContext.getCurrUserId());
        return user;
    }

    /**
     * Each name is followed by ";", so two hits give "A;B;". Each id is first resolved as a
     * bizmodel dimension and then as a model dimension; ids matching neither are left out
     * silently.
     */
    public static String getDimFieldsName(Long modelId, Long bizModelId, List<Long> dimFieldIds) {
        StringBuilder stringBuilder = new StringBuilder();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        if (IDUtils.isNull(bizModelId)) {
            throw new KDBizException(ResManager.loadKDString("分摊因子的数据模型不存在或已被删除，请重新设置有效内容。",
                    "ShareFactorHelper_1", "epm-emr-business", new Object[0]));
        }
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        for (Long dimFieldId : dimFieldIds) {
            IBizModelDim bizModelDim = bizModel.getBizModelDim(dimFieldId);
            if (bizModelDim != null) {
                stringBuilder.append(bizModelDim.getNameString()).append(";");
            } else {
                DimensionBean dimensionBean = (DimensionBean) emrModelCache.getDimensionById(dimFieldId);
                if (dimensionBean != null) {
                    stringBuilder.append(dimensionBean.getNameString()).append(";");
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Mutates the caller's list: ids referenced by any rule are removed, so the list must be
     * mutable and afterwards holds only the ids that deletion was attempted for. The returned
     * referencing rules let the caller report what was kept. When nothing is left, no transaction
     * is opened.
     */
    public static List<DynamicObject> deleteShareFactor(List<Long> deleteFactorIds) {
        if (CollectionUtils.isEmpty(deleteFactorIds)) {
            return Collections.emptyList();
        }

        List<DynamicObject> referencedRules = getReferencedRules(deleteFactorIds);
        Set<Long> referenceIds = referencedRules.stream().map(r -> r.getLong("sharefactorids.fbasedataid")).collect(Collectors.toSet());
        deleteFactorIds.removeIf(referenceIds::contains);
        if (!deleteFactorIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", deleteFactorIds);
            try (TXHandle tx = TX.required("deleteShareFactor")) {
                try {
                    // On failure the transaction is marked for rollback and the cause is rethrown
                    // as a business exception carrying a condensed message of the first cause.
                    DeleteServiceHelper.delete("emr_sharefactor_entity", idFilter.toArray());
                } catch (final Throwable t) {
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
                }
            }
        }
        return referencedRules;
    }

    /**
     * 判断分摊因子是否被分摊规则引用
     */
    public static List<DynamicObject> getReferencedRules(Collection<Long> shareFactorIds) {
        if (CollectionUtils.isEmpty(shareFactorIds)) {
            return Collections.emptyList();
        }
        QFilter qFilter = new QFilter("sharefactorids.fbasedataid", "in", shareFactorIds);
        DynamicObjectCollection existShareFactorDyns = QueryServiceHelper.query("emr_rule_entity",
                "id,number,name,sharefactorids.fbasedataid",
                qFilter.toArray());
        if (CollectionUtils.isEmpty(existShareFactorDyns)) {
            return Collections.emptyList();
        }
        return existShareFactorDyns;
    }

    /**
     * Loads full rule objects that reference one factor and flattens them to one info per rule
     * entry, carrying the entry's segment name. A rule with three entries yields three infos with
     * the same id and number. A rule with no entries yields a single info whose logic name is a
     * localized placeholder.
     */
    public static List<ReferencedRuleInfo> getReferencedRulesWithLogic(Long factorId) {
        if (IDUtils.isNull(factorId)) {
            return Collections.emptyList();
        }
        QFilter qFilter = new QFilter("sharefactorids.fbasedataid", "in", Collections.singletonList(factorId));
        DynamicObject[] rulesArr = BusinessDataServiceHelper.load("emr_rule_entity",
                "id,number,name,entryentity.segment_name", qFilter.toArray());
        if (rulesArr == null || rulesArr.length == 0) {
            return Collections.emptyList();
        }
        List<ReferencedRuleInfo> result = new ArrayList<>();
        for (DynamicObject rule : rulesArr) {
            Long ruleId = rule.getLong("id");
            String ruleNumber = rule.getString("number");
            DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(entries)) {
                for (DynamicObject entry : entries) {
                    result.add(new ReferencedRuleInfo(ruleId, ruleNumber, entry.getString("segment_name")));
                }
            } else {
                result.add(new ReferencedRuleInfo(ruleId, ruleNumber, ResManager.loadKDString("无",
                        "ShareFactorHelper_0", "epm-emr-business", new Object[0])));
            }
        }
        return result;
    }

    /**
     * Read-only holder: fields are set only in the constructor and exposed through getters.
     */
    public static class ReferencedRuleInfo {
        private Long ruleId;
        private String ruleNumber;
        private String logicName;

        public ReferencedRuleInfo(Long ruleId, String ruleNumber, String logicName) {
            this.ruleId = ruleId;
            this.ruleNumber = ruleNumber;
            this.logicName = logicName;
        }

        public Long getRuleId() {
            return ruleId;
        }

        public String getRuleNumber() {
            return ruleNumber;
        }

        public String getLogicName() {
            return logicName;
        }
    }


    /**
     * Groups rule rows by the factor id they were returned for, so callers can look up which rules
     * block each factor. Null or empty input gives an immutable empty map.
     */
    public static Map<Long, List<DynamicObject>> tranReferencedRuleMap(List<DynamicObject> referenceRules) {
        if (CollectionUtils.isEmpty(referenceRules)) {
            return Collections.emptyMap();
        }
        return referenceRules.stream().collect(Collectors.groupingBy(r -> r.getLong("sharefactorids.fbasedataid")));
    }

    /**
     * Only disabling checks references: referenced ids are removed from the caller's collection
     * (which must be mutable) and returned, while enabling never consults rules. The empty list
     * returned for other codes is immutable.
     */
    public static List<DynamicObject> updateFactorStatus(Collection<Long> selectRowsIds, String code) {
        List<DynamicObject> referencedRules = Collections.emptyList();
        if (CollectionUtils.isEmpty(selectRowsIds)) {
            return referencedRules;
        }
        if (StatusEnum.DISABLE.getCode().equals(code)) {
            referencedRules = getReferencedRules(selectRowsIds);
            Set<Long> referenceIds = referencedRules.stream().map(r -> r.getLong("sharefactorids.fbasedataid")).collect(Collectors.toSet());
            selectRowsIds.removeIf(referenceIds::contains);
        }
        if (!selectRowsIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", selectRowsIds);
            // Rows are loaded only if their current status is the opposite state, so rows already
            // in the target state are left untouched. Code ENABLE selects currently disabled rows;
            // any other code selects currently enabled rows.
            qFilter.and("status", "=", code.equals(StatusEnum.ENABLE.getCode()) ? StatusEnum.DISABLE.getCode() : StatusEnum.ENABLE.getCode());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_sharefactor_entity",
                    "id,status,modifier,modifytime",
                    qFilter.toArray());
            // One timestamp and one user reference are shared by all updated rows.
            Date now = TimeServiceHelper.now();
            DynamicObject user = getUser();
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("status", code);
                //修改人
                dynamicObject.set("modifier", user);
                //修改时间
                dynamicObject.set("modifytime", now);
            }
            try (TXHandle tx = TX.required("shareFactor_doUpdate")) {
                try {
                    // Failure marks the transaction for rollback and rethrows the original
                    // throwable unchanged.
                    SaveServiceHelper.update(dynamicObjects);
                } catch (final Throwable t) {
                    tx.markRollback();
                    throw t;
                }
            }
        }
        return referencedRules;
    }

    /**
     * 新增或保存，根据状态发生更改
     */
    public static void buildShareFactorProperties(DynamicObject shareFactor, DynamicObjectCollection entryEntity, Map<String, Object> contextData, boolean isSave) {
        Long modelId = LongUtil.toLong(contextData.get("model"));
        Long domainId = LongUtil.toLong(contextData.get("domain"));
        String number = (String) contextData.get("number");
        OrmLocaleValue name = (OrmLocaleValue) contextData.get("name");
        Long bizModelId = LongUtil.toLong(contextData.get(BIZ_MODEL));
        String type = (String) contextData.get("type");
        String beanIdStr = (String) contextData.get("beanIdStr");
        String fieldId = (String) contextData.get("field");
        Long maxcount = LongUtil.toLong(contextData.get("maxcount"));
        List<Long> selectIds = Collections.emptyList();
        if (IDUtils.isNotNull(bizModelId) && StringUtils.isNotBlank(beanIdStr)) {
            selectIds = JSONUtils.parseArray(beanIdStr, Long.class);
        }
        // For amortize factors the field list is not taken from the user's selection.
        // Associate-metric input uses every non-metric bizmodel dim; any other input type uses
        // only the year and period dims.
        if (ShareFactorTypeEnum.AMORTIZE.getCode().equals(type)) {
            BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            // 1. 时间、动因维
            String amortizeInputType = (String) contextData.get("amortizeinputtype");
            if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(amortizeInputType)) {
                selectIds = bizModelBean.getBizModelDimCollection().stream().filter(b -> !b.isMetric()).map(IBaseBizModelDim::getId).collect(Collectors.toList());
            } else {
                selectIds = bizModelBean.getBizModelDimCollection().stream()
                        .filter(b -> DimTypeEnum.Year == b.getDimType() || DimTypeEnum.Period == b.getDimType())
                        .map(IBaseBizModelDim::getId).collect(Collectors.toList());
            }

            // 2. 保存分摊相关信息
            shareFactor.set("amortizemethod", contextData.get("amortizemethod"));
            String specMethod = (String) contextData.get("specmethod");
            shareFactor.set("specmethod", specMethod);
            // For amortize factors isspecstart must be present, since it is unboxed in the
            // condition below.
            Boolean isSpecStart = (Boolean) contextData.get("isspecstart");
            shareFactor.set("isspecstart", isSpecStart);
            shareFactor.set("perioddimid", contextData.get("perioddimid"));
            // periodmemberid is written only for a spec start with the SPEC method. Otherwise it
            // is not cleared, so an update keeps any previous value.
            if (isSpecStart && ShareFactorAmortizeSpecMethodEnum.SPEC.getCode().equals(specMethod)) {
                shareFactor.set("periodmemberid", contextData.get("startperiod"));
            }
            shareFactor.set("amortizenum", contextData.get("amortizenum"));
            shareFactor.set("amortizeinputtype", amortizeInputType);
            String metricNumber = (String) contextData.get("amortizemetricnumber");
            shareFactor.set("amortizemetricnumber", metricNumber);
            // The metric number is resolved in the bizmodel. If found, its id becomes the field;
            // if it equals the measure key, the field becomes "0" and that is written back into
            // contextData. Otherwise fieldId keeps the value from contextData. The later set of
            // "field" from fieldId decides the stored value.
            if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(amortizeInputType)) {
                IBizModelDim metric = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDim(metricNumber);
                if (Objects.nonNull(metric)) {
                    shareFactor.set("field", metric.getId());
                    fieldId = String.valueOf(metric.getId());
                } else if (DimConstant.MEASURE_KEY.equals(metricNumber)) {
                    contextData.put("field", "0");
                    fieldId = "0";
                }
            }
            // 3. 分摊系数
            DynamicObjectCollection amortizeratioentity = shareFactor.getDynamicObjectCollection("amortizeratioentity");
            if (amortizeratioentity != null) {
                amortizeratioentity.clear();
                if (CollectionUtils.isNotEmpty(entryEntity)) {
                    for (DynamicObject dynamicObject : entryEntity) {
                        DynamicObject ratioDyn = new DynamicObject(amortizeratioentity.getDynamicObjectType());
                        ratioDyn.set("ratio", dynamicObject.get("amortizeratio"));
                        ratioDyn.set("seq", amortizeratioentity.size());
                        amortizeratioentity.add(ratioDyn);
                    }
                }
            }
        }
        // This single list drives both the static JSON columns and the dimension-field rows below,
        // so ids dropped by buildFields are dropped from both and the two stay consistent.
        List<FieldInfo> fieldInfoList = buildFields(modelId, bizModelId, selectIds);
        String dataVoJson;
        // Only static factors store row data; every other type stores the JSON form of an empty
        // string in factor.
        if (ShareFactorTypeEnum.STATIC.getCode().equals(type)) {
            List<ShareFactorStaticEntryDataVO> dataVOList = staticEntryData2VOList(modelId, entryEntity, fieldInfoList);
            dataVoJson = JSONUtils.toString(dataVOList);
        } else {
            dataVoJson = JSONUtils.toString("");
        }

        DynamicObject user = ShareFactorHelper.getUser();
        shareFactor.set("model", modelId);
        shareFactor.set("domain", domainId);
        shareFactor.set("number", number);
        shareFactor.set("name", name.getLocaleValue());
        shareFactor.set(BIZ_MODEL, bizModelId);
        shareFactor.set("type", type);
        shareFactor.set("field", fieldId);
        shareFactor.set("factor", dataVoJson);
        shareFactor.set(ShareFactorHelper.VALUE_TYPE, contextData.get(VALUE_TYPE));
        shareFactor.set("maxcount", maxcount);
        String dataRangeJson = (String) contextData.get("datarange");
        shareFactor.set("datarange", dataRangeJson);
        // Creator, create time and enabled status are set only on a new save. Modifier and modify
        // time are refreshed every time, each from its own call to the time service.
        if (isSave) {
            //创建人
            shareFactor.set("creator", user);
            //创建时间
            shareFactor.set("createtime", TimeServiceHelper.now());
            //生效状态
            shareFactor.set("status", StatusEnum.ENABLE.getCode());
        }
        //修改人
        shareFactor.set("modifier", user);
        //修改时间
        shareFactor.set("modifytime", TimeServiceHelper.now());

        // Dimension-field rows are replaced, with seq counting up from 0 in fieldInfoList order;
        // getFieldsByFactorId reads them back in that order. Each row keeps the bean id and its
        // dimension id.
        DynamicObjectCollection dimFields = (DynamicObjectCollection) shareFactor.get("emr_sharefactor_dimfield");
        if (dimFields != null) {
            dimFields.clear();
            int seq = 0;
            for (FieldInfo fieldInfo : fieldInfoList) {
                DynamicObject dimField = new DynamicObject(dimFields.getDynamicObjectType());
                dimField.set("seq", seq++);
                dimField.set("beanid", fieldInfo.getId());
                dimField.set("dimensionid", fieldInfo.getDimId());
                dimFields.add(dimField);
            }
            shareFactor.set("emr_sharefactor_dimfield", dimFields);
        }
    }

    /**
     * Loads the full stored factor, overwrites it with isSave false so creator, create time and
     * status stay as stored, then saves inside a transaction that is rolled back and rethrown on
     * failure.
     */
    public static void doUpdate(Long factorId, DynamicObjectCollection entryEntity, Map<String, Object> contextData) {
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle(factorId, "emr_sharefactor_entity");
        buildShareFactorProperties(shareFactor, entryEntity, contextData, false);
        try (TXHandle tx = TX.required("shareFactor_doUpdate")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{shareFactor});
            } catch (final Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * Builds a fresh entity with isSave true, so it starts enabled with creator set. Returns the
     * saved id, or 0 when the save returns no objects.
     */
    public static long doSave(DynamicObjectCollection entryEntity, Map<String, Object> contextData) {
        DynamicObject shareFactor = DynamicObjectUtils.newDynamicObject("emr_sharefactor_entity");
        buildShareFactorProperties(shareFactor, entryEntity, contextData, true);
        try (TXHandle tx = TX.required("shareFactor_doSave")) {
            try {
                DynamicObject[] saveResult = SaveServiceHelper.save(new DynamicObject[]{shareFactor});
                if (saveResult == null || saveResult.length == 0) {
                    return 0;
                }
                return saveResult[0].getLong("id");
            } catch (final Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * Formats rules as "number-name" pairs joined by commas, e.g. "R01-Alpha,R02-Beta". Null or
     * empty input gives "".
     */
    public static String getReferenceRulesName(List<DynamicObject> referenceRules) {
        if (CollectionUtils.isEmpty(referenceRules)) {
            return "";
        }
        return referenceRules.stream().map(d ->
                        d.getString("number") + "-" + d.getString("name"))
                .collect(Collectors.joining(","));
    }

    /**
     * Reads the dataset to its end, so it can be consumed only once. The key joins the group-by
     * columns with "|" in the dataset's column order, not in groupBy order. With columns year,
     * dept, amount and groupBy [dept, year], a row gives key "Y1|D1". The map keeps keys in
     * first-seen order.
     */
    public static LinkedHashMap<String, BigDecimal> accumulateTotal(BizResultDataSet bizResultDataSet, List<String> groupBy, String sumMetricName) {
        LinkedHashMap<String, BigDecimal> numerator = new LinkedHashMap<>();
        Field[] fields = bizResultDataSet.getRowMeta().getFields();
        Set<String> groupByHash = new HashSet<>(groupBy);
        while (bizResultDataSet.hasNext()) {
            Row row = bizResultDataSet.next();
            StringJoiner stringJoiner = new StringJoiner("|");
            for (Field field : fields) {
                if (groupByHash.contains(field.getName())) {
                    stringJoiner.add(row.getString(field.getName()));
                }
            }
            //先填充分子 分子维度，以及度量数据
            numerator.putIfAbsent(stringJoiner.toString(), BigDecimal.ZERO);
            numerator.computeIfPresent(stringJoiner.toString(), (k, v) -> v.add(ShareFactorHelper.getSumValue(row, sumMetricName)));
        }
        return numerator;
    }

    /**
     * A null value, or any exception while reading the column (such as a missing or non-numeric
     * column), counts as zero, so such rows still create their group key.
     */
    private static BigDecimal getSumValue(Row row, String sumMetricName) {
        try {
            BigDecimal bigDecimal = row.getBigDecimal(sumMetricName);
            return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Parses the JSON stored in the factor field; a null parse result becomes an immutable empty
     * list.
     */
    public static List<ShareFactorStaticEntryDataVO> getStaticFactorData(String factorJson) {
        List<ShareFactorStaticEntryDataVO> factorDataList = JSONUtils.parse(factorJson, new TypeReference<List<ShareFactorStaticEntryDataVO>>() {
        });
        return factorDataList == null ? Collections.emptyList() : factorDataList;
    }

    /**
     * Keeps only rows where every column passes the predicate. Each group's total is accumulated
     * by writing the running sum into the row's own value, and the last row seen for a key is
     * kept. For two rows with key A and values 1 and 2, the second row is returned with value "3".
     * Groups come back in first-appearance order.
     */
    public static List<ShareFactorStaticEntryDataVO> getStaticSumFactorData(String factorJson, List<String> groupBy, Predicate<ShareFactorStaticEntryDataVO.ColData> predicate) {
        List<ShareFactorStaticEntryDataVO> factorDataList = ShareFactorHelper.getStaticFactorData(factorJson);
        Map<String, BigDecimal> numerator = new HashMap<>(16);
        LinkedHashMap<String, ShareFactorStaticEntryDataVO> shareFactorStaticEntryDataVOMap = new LinkedHashMap<>(16);
        for (ShareFactorStaticEntryDataVO dataVO : factorDataList) {
            Map<String, Object> col2Value = new HashMap<>();
            // allMatch stops at the first failing column, so col2Value can be incomplete, but such
            // rows are skipped before the map is used.
            boolean allMatch = dataVO.getColDataList().stream()
                    .allMatch(colData -> {
                        boolean test = predicate.test(colData);
                        col2Value.put(colData.getNumber(), colData.getMemberVal());
                        return test;
                    });
            if (!allMatch) {
                continue;
            }
            StringJoiner groupKey = new StringJoiner("|");
            // Group columns are joined with "|" in groupBy order; a column absent from the row
            // contributes the text "null".
            groupBy.forEach(col -> groupKey.add(String.valueOf(col2Value.get(col))));
            String groupKeyString = groupKey.toString();
            // Each kept row's value must be a numeric string, since it is passed directly to the
            // BigDecimal constructor.
            BigDecimal sum = numerator.merge(groupKeyString, new BigDecimal(dataVO.getValue()), BigDecimal::add);
            dataVO.setValue(String.valueOf(sum));
            shareFactorStaticEntryDataVOMap.put(groupKeyString, dataVO);
        }
        return new ArrayList<>(shareFactorStaticEntryDataVOMap.values());
    }

    /**
     * 解析数据范围JSON字符串
     *
     * @param dataRangeJson 数据范围JSON字符串
     * @return 解析后的RuleScopeDim列表，JSON为空时返回null
     */
    public static List<RuleScopeDim> parseDataRange(String dataRangeJson) {
        // Blank JSON returns null rather than an empty list, so callers need a null check;
        // buildDataRangeQFilters handles it through its emptiness test.
        if (StringUtils.isBlank(dataRangeJson)) {
            return null;
        }
        return JSONUtils.parseArray(dataRangeJson, RuleScopeDim.class);
    }

    /**
     * 根据数据范围配置构建QFilter过滤条件列表
     *
     * @param dataRangeJson 数据范围JSON字符串
     * @param bizModelBean  业务模型对象，用于获取业务模型维度和度量信息
     * @return QFilter列表，数据范围为空时返回空列表
     */
    public static List<QFilter> buildDataRangeQFilters(String dataRangeJson, BizModelBean bizModelBean, boolean isMulti) {
        List<RuleScopeDim> dims = parseDataRange(dataRangeJson);
        if (CollectionUtils.isEmpty(dims)) {
            return Collections.emptyList();
        }
        List<QFilter> filters = new ArrayList<>();
        for (RuleScopeDim scopeDim : dims) {
            String fieldNumber = scopeDim.getFieldNumber();
            // A scope entry without a field number falls back to its plain number for the bizmodel
            // lookup.
            if (StringUtils.isBlank(fieldNumber)) {
                fieldNumber = scopeDim.getNumber();
            }
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
            // Scope entries naming no dim of this bizmodel are skipped rather than rejected.
            if (bizModelDim == null) {
                continue;
            }
            QFilter filter = RuleUtil.buildFilter(bizModelDim, scopeDim, isMulti);
            // Scope entries for which RuleUtil builds no filter add nothing, so the result can be
            // shorter than the scope list.
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

}
