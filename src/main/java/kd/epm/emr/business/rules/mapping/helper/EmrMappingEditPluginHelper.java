/*
 * Builds the form property keys for a mapping relation's origin and target columns, checks the
 * entry rows before saving, and turns those rows into a persisted emr_mapping_relation object.
 * Plain value columns use the own_ and twn_ prefixes. Dimension member ids and F7 enum values use
 * oid_ and tid_. checkBeforeSave and buildMappingProperties both read model, bizmodel,
 * origin_dimfield and target_dimfield from contextData. doSave and doUpdate rebuild every entry
 * through buildRelationEntryRowList and save inside a transaction. checkBeforeSave returns a
 * message on a bad row, while buildSingleRelation throws KDBizException when a member id no longer
 * resolves.
 */
package kd.epm.emr.business.rules.mapping.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Holds only constants and static methods; all state comes in through the contextData map and the
 * entry collection.
 */
public class EmrMappingEditPluginHelper {
    /**
     * 源标识前缀:own
     */
    public static final String ORIGIN_SIGN = "own_";
    /**
     * 目标标识前缀:twn
     */
    public static final String TARGET_SIGN = "twn_";

    /**
     * 源大类值ID Key前缀oid(originF7_idPrefix)
     */
    public static final String ORIGINF7_IDPREFIX = "oid_";
    /**
     * 目标大类值ID Key前缀tid(targetF7_idPrefix)
     */
    public static final String TARGETF7_IDPREFIX = "tid_";

    /**
     * 获取枚举、F7需要点击的标识
     *
     */
    public static String[] getNeedClickSignNumbers(BizModelBean bizModelBean, List<Long> fieldIds, boolean isOrigin){
        // Only fields the biz model knows and that show as F7 (a dimension, or an enum with F7
        // select type) yield a sign, e.g. field number "Account" with isOrigin true gives
        // "own_account".
        if (CollectionUtils.isNotEmpty(fieldIds)){
            return fieldIds.stream().map(bizModelBean::getBizModelDim)
                    .filter(Objects::nonNull)
                    .filter(e->isF7ShowType(e))
                    .map(f -> isOrigin ? getOriginSignByNumber(f.getNumber().toLowerCase(Locale.ENGLISH))
                            : getTargetSignByNumber(f.getNumber().toLowerCase(Locale.ENGLISH))).toArray(String[]::new);
        }
        // A null or empty id list gives an empty array rather than null.
        return new String[0];
    }


    /**
     * 是否是F7显示类型
     *
     */
    public static boolean isF7ShowType(IBizModelDim field){
        if (field == null){
            return false;
        }
        // A dimension id alone makes the field F7; only fields without one fall back to the enum
        // select-type check.
        return IDUtils.isNotNull(field.getDimensionId()) || isEunmF7ShowType(field);
    }

    /**
     * 是否是枚举F7显示
     *
     */
    public static boolean isEunmF7ShowType(IBizModelDim field){
        if (field == null){
            return false;
        }
        // A missing enum id, missing cache entry or missing enum gives false rather than throwing.
        return IDUtils.isNotNull(field.getEnumId())
                && Optional.ofNullable(EpbsEnumCacheHelper.get(field.getModeId(), field.getEnumId()))
                        .map(e -> e.getEnum())
                        .map(e->EnumSelectTypeEnum.F7.getType().equals(e.getSelectType())).orElse(false);
    }

    /**
     * 获取源标识
     *
     */
    public static String getOriginSignByNumber(String fieldNumber) {
        // The whole result is lowercased, so "Cost" and "cost" both map to "own_cost".
        return (ORIGIN_SIGN+fieldNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取源名称
     *
     */
    public static String getOriginName(String name){
        // The field name is substituted into the localized origin template.
        return ResManager.loadKDString("%s（源）", "EmrMappingEditPluginHelper_8", "epm-emr-business", name);
    }
    /**
     * 获取源大类值ID字段 key
     */
    public static String getOriginDimValueId(String fieldNumber) {
        // Under these keys the row holds the member id for dimension fields or the chosen value
        // for F7 enum fields, e.g. "Entity" gives "oid_entity".
        return (ORIGINF7_IDPREFIX + fieldNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取目标标识
     *
     */
    public static String getTargetSignByNumber(String fieldNumber) {
        return (TARGET_SIGN+fieldNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取目标名称
     *
     */
    public static String getTargetName(String name){
        return ResManager.loadKDString("%s（目标）", "EmrMappingEditPluginHelper_9", "epm-emr-business", name);
    }

    /**
     * 获取目标大类值ID字段 key
     */
    public static String getTargetDimValueId(String fieldNumber) {
        return (TARGETF7_IDPREFIX + fieldNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 通过标识，获取编码
     *
     */
    public static String getNumberBySign(String sign) {
        // Null or empty input gives an empty string.
        if (StringUtils.isEmpty(sign)) {
            return "";
        }
        // The origin prefix is tested first, so "own_cost" gives "cost"; a string with neither
        // prefix, such as "oid_entity", comes back unchanged.
        if (sign.startsWith(ORIGIN_SIGN)) {
            return sign.substring(ORIGIN_SIGN.length());
        }
        if (sign.startsWith(TARGET_SIGN)) {
            return sign.substring(TARGET_SIGN.length());
        }
        return sign;
    }

    /**
     * 通过标识，是否是源
     */
    public static boolean isOrigin(String sigin){
        // Only the own_ prefix counts, so oid_ keys and twn_ signs both give false.
        return sigin.startsWith(ORIGIN_SIGN);
    }

    /**
     * 保存前校验
     *
     */
    public static String checkBeforeSave(Map<String, Object> contextData, DynamicObjectCollection entryEntity) {
        // Returns a localized message rather than throwing; a null return means every row passed.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return ResManager.loadKDString("映射关系列表不能为空。", "EmrMappingEditPluginHelper_1", "epm-emr-business");
        }

        Long modelId = LongUtil.toLong(contextData.get("model"));
        Long bizModelId = LongUtil.toLong(contextData.get("bizmodel"));
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // Each field list is a JSON array of biz model field ids, e.g. "[101,102]".
        List<Long> originDimFields = JSONUtils.parseArray((String) contextData.get("origin_dimfield"), Long.class);
        List<Long> targetDimFields = JSONUtils.parseArray((String) contextData.get("target_dimfield"), Long.class);

        // Maps each origin key to the zero-based row where it first appeared.
        Map<String, Integer> originUnikeyMap = new HashMap<>(entryEntity.size());
        int rowNum = 0;
        for (DynamicObject dyn : entryEntity) {
            if (CollectionUtils.isNotEmpty(originDimFields)) {
                StringBuilder sb = new StringBuilder();
                // sb collects "number|value;" for each origin field in list order, so two rows
                // clash only when every origin field matches.
                String checkResult = checkRowValue(bizModelBean, originDimFields, dyn, sb, rowNum, true);
                if (StringUtils.isNotEmpty(checkResult)) {
                    return checkResult;
                }
                String originUnikey = sb.toString();
                if (originUnikeyMap.containsKey(originUnikey)) {
                    // Messages use one-based rows: a key seen at row 0 and again at row 3 reports
                    // rows 1 and 4.
                    return ResManager.loadKDString( "第%1$s行与第%2$s行的源维度/字段值重复，请修改。"
                            ,"EmrMappingEditPluginHelper_2", "epm-emr-business", originUnikeyMap.get(originUnikey)+1,rowNum+1);
                }
                originUnikeyMap.put(originUnikey, rowNum);
            }

            // Target values are only checked for required input; passing a null builder skips key
            // building.
            if (CollectionUtils.isNotEmpty(targetDimFields)) {
                String checkResult =checkRowValue(bizModelBean, targetDimFields, dyn, null,rowNum, false);
                if (StringUtils.isNotEmpty(checkResult)) {
                    return checkResult;
                }
            }
            rowNum++;
        }
        return null;
    }


    /**
     * Reads each listed field from the row according to its display type and returns the first
     * required-field message, or null.
     */
    private static String checkRowValue(BizModelBean bizModelBean, List<Long> fields,
                                        DynamicObject dyn,
                                        StringBuilder sb, int rowNum, boolean isOrigin) {
        for (Long originDimField : fields) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(originDimField);
            // Field ids unknown to the biz model are skipped with no message.
            if (bizModelDim != null) {
                boolean isDim = IDUtils.isNotNull(bizModelDim.getDimensionId());
                String number = bizModelDim.getNumber();
                String lowerCaseNumber = number.toLowerCase(Locale.ENGLISH);
                Object value;
                String valueStr;
                if (isDim) {
                    // For dimensions the key uses the member number, falling back to the raw id
                    // when the member cache has no match.
                    value = dyn.getLong(isOrigin ? getOriginDimValueId(lowerCaseNumber) : getTargetDimValueId(lowerCaseNumber));
                    EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(bizModelBean.getModelCache().getModel().getId(), bizModelDim.getDimensionId());
                    MemberBean member = emrMemberCache.getMember((Long) value);
                    valueStr = member == null ? formatValue(value) : member.getNumber();
                } else if (isEunmF7ShowType(bizModelDim)){
                    // F7 enum values are stored as strings under the oid_/tid_ key.
                    value = dyn.getString(isOrigin ? getOriginDimValueId(lowerCaseNumber) : getTargetDimValueId(lowerCaseNumber));
                    valueStr = formatValue(value);
                } else {
                    // Other fields are read from the own_/twn_ column as their stored type.
                    value = isOrigin ? dyn.get(getOriginSignByNumber(lowerCaseNumber)) : dyn.get(getTargetSignByNumber(lowerCaseNumber));
                    valueStr = formatValue(value);
                }

                // The required check runs before appending, so a failing row returns without
                // adding to the key.
                if (bizModelDim.getMustInput()) {
                    if (checkValueIsNull(value, isDim)) {
                        String suffix = getSuffix(isOrigin);
                        String name = bizModelDim.getNameString() + suffix;
                        return ResManager.loadKDString("第%1$s行的“%2$s”不能为空。"
                                , "EmrMappingEditPluginHelper_6", "epm-emr-business", rowNum + 1, name);
                    }

                }

                if (sb != null) {
                    // The key uses the field number in its original case.
                    sb.append(number).append("|").append(valueStr).append(";");
                }
            }
        }
        return null;
    }

    /**
     * Null and blank strings count as empty; for dimension fields an id that IDUtils.isNull
     * rejects also counts as empty.
     */
    public static boolean checkValueIsNull(Object value, boolean isDim) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return true;
        }
        return (isDim && IDUtils.isNull(LongUtil.toLong(value)));
    }


    public static String formatValue(Object value) {
        if (value instanceof Date) {
            return DateTimeUtils.format((Date) value);
        } else if (value instanceof BigDecimal) {
            // Trailing zeros are stripped, so 12.500 and 12.5 both give "12.5" and compare equal
            // in origin keys.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // A null value becomes the string "null".
        return String.valueOf(value);
    }


    /**
     * Builds a new object with isSave true, so status, creator and createtime are set, and returns
     * the saved id, or 0 when save returns nothing.
     */
    public static Long doSave(DynamicObjectCollection entryEntity, Map<String, Object> contextData) {
        DynamicObject mappingDyn = DynamicObjectUtils.newDynamicObject("emr_mapping_relation");
        buildMappingProperties(mappingDyn, entryEntity, contextData, true);
        // Any failure marks the transaction for rollback and is rethrown, so the caller sees the
        // original error.
        try(TXHandle tx = TX.required("mapping_doSave")) {
            try {
                DynamicObject[] saveResult = SaveServiceHelper.save(new DynamicObject[]{mappingDyn});
                if (saveResult != null && saveResult.length > 0) {
                    return saveResult[0].getLong("id");
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
            return 0L;
        }
    }

    /**
     * 构建映射关系属性
     *
     */
    private static void buildMappingProperties(DynamicObject mappingDyn, DynamicObjectCollection entryEntity, Map<String, Object> contextData, boolean isSave) {
        // The header comes from contextData; name is cast to OrmLocaleValue, so any other type
        // there fails with ClassCastException.
        String number;
        OrmLocaleValue name;
        Long modelId;
        Long bizModelId;
        {
            modelId = LongUtil.toLong(contextData.get("model"));
            bizModelId = LongUtil.toLong(contextData.get("bizmodel"));
            number = (String) contextData.get("number");
            name = (OrmLocaleValue) contextData.get("name");

            mappingDyn.set("number", number);
            mappingDyn.set("name", name);
            mappingDyn.set("model", modelId);
            mappingDyn.set("bizmodel", bizModelId);

            // The user object carries only the current user's id.
            DynamicObject user = EmrMappingEditPluginHelper.getUser();
            // Creation fields are set only on save, so an update keeps the original creator and
            // createtime.
            if (isSave) {
                mappingDyn.set("status", StatusEnum.ENABLE.getCode());
                mappingDyn.set("creator", user);
                mappingDyn.set("createtime", TimeServiceHelper.now());
            }
            mappingDyn.set("modifier", user);
            mappingDyn.set("modifytime", TimeServiceHelper.now());
        }

        // The entry and both field collections are cleared and rebuilt, so an update replaces
        // every existing row.
        List<Long> originDimFields = JSONUtils.parseArray((String) contextData.get("origin_dimfield"), Long.class);
        List<Long> targetDimFields = JSONUtils.parseArray((String) contextData.get("target_dimfield"), Long.class);
        List<EmrMappingRelationEntryRowVo> entryRowVoList = buildRelationEntryRowList(modelId, bizModelId, entryEntity, originDimFields, targetDimFields);

        // mappingentry
        DynamicObjectCollection mappingentryDyns = mappingDyn.getDynamicObjectCollection("mappingentry");
        buildMappingRelationDyns(mappingentryDyns, entryRowVoList);

        // origindimfield
        DynamicObjectCollection originDimFieldDyns = mappingDyn.getDynamicObjectCollection("origindimfield");
        buildDimFieldDyns(originDimFieldDyns, originDimFields);

        // targetdimfield
        DynamicObjectCollection targetDimFieldDyns = mappingDyn.getDynamicObjectCollection("targetdimfield");
        buildDimFieldDyns(targetDimFieldDyns, targetDimFields);
    }

    /**
     * Builds one row object per entry row, with origin and target lists built separately from the
     * same row; a missing member makes this throw.
     */
    public static List<EmrMappingRelationEntryRowVo> buildRelationEntryRowList(Long modelId, Long bizModelId, DynamicObjectCollection entryEntity, List<Long> originDimFields, List<Long> targetDimFields) {
        List<EmrMappingRelationEntryRowVo> entryRowVoList = new ArrayList<>(entryEntity.size());
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        for (DynamicObject dynamicObject : entryEntity) {
            List<EmrMappingRelationEntryVo> originRelationList = buildSingleRelation(dynamicObject, originDimFields,bizModelBean,modelId,true);
            List<EmrMappingRelationEntryVo> targetRelationList = buildSingleRelation(dynamicObject, targetDimFields,bizModelBean,modelId,false);
            entryRowVoList.add(new EmrMappingRelationEntryRowVo(originRelationList, targetRelationList));
        }
        return entryRowVoList;
    }

    /**
     * Creates a new bos_user object rather than loading one, with only the id from the request
     * context set.
     */
    public static DynamicObject getUser() {
        RequestContext tx = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getCurrUserId());
        return user;
    }

    /**
     * A null collection is left alone; otherwise it is emptied first.
     */
    private static void buildMappingRelationDyns(DynamicObjectCollection mappingentryDyns, List<EmrMappingRelationEntryRowVo> entryRowVoList) {
        if (mappingentryDyns != null) {
            mappingentryDyns.clear();
            if (CollectionUtils.isNotEmpty(entryRowVoList)) {
                for (int row = 0; row < entryRowVoList.size(); row++) {
                    EmrMappingRelationEntryRowVo entryRowVo = entryRowVoList.get(row);
                    String originRealtionJson = JSONUtils.toString(entryRowVo.getOriginEntryVoList());
                    String targetRealtionJson = JSONUtils.toString(entryRowVo.getTargetEntryVoList());
                    DynamicObject dyn = new DynamicObject((mappingentryDyns.getDynamicObjectType()));
                    // seq is the zero-based position in the list.
                    dyn.set("seq", row);
                    // Each side of the row is stored as JSON text of its entry objects.
                    dyn.set("originmappingtext", originRealtionJson);
                    dyn.set("targetmappingtext", targetRealtionJson);
                    mappingentryDyns.add(dyn);
                }
            }
        }
    }

    /**
     * Adds one row per field id into fbasedataid, keeping list order.
     */
    private static void buildDimFieldDyns(DynamicObjectCollection dimFieldDyns, List<Long> dimFiledIds) {
        if (dimFieldDyns != null) {
            dimFieldDyns.clear();
            if (CollectionUtils.isNotEmpty(dimFiledIds)) {
                for (Long shareFactorId : dimFiledIds) {
                    DynamicObject ref = new DynamicObject(dimFieldDyns.getDynamicObjectType());
                    ref.set("fbasedataid", LongUtil.toLong(shareFactorId));
                    dimFieldDyns.add(ref);
                }
            }
        }
    }

    /**
     * Converts one entry row into entry objects for the given side, one per field the biz model
     * knows.
     */
    private static List<EmrMappingRelationEntryVo> buildSingleRelation(DynamicObject dynamicObject, List<Long> dimFields,
                                                                      BizModelBean bizModelBean, Long modelId, boolean isOrigin) {
        if (CollectionUtils.isNotEmpty(dimFields)) {
            List<EmrMappingRelationEntryVo> emrMappingRelationEntryVos = new ArrayList<>(dimFields.size());
            for (Long originDimFieldId : dimFields) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(originDimFieldId);
                if (bizModelDim != null) {
                    EmrMappingRelationEntryVo emrMappingRelationEntryVo = new EmrMappingRelationEntryVo();
                    emrMappingRelationEntryVo.setFieldId(originDimFieldId);
                    Long dimensionId = bizModelDim.getDimensionId();
                    String propertyNumber = isOrigin ? getOriginDimValueId(bizModelDim.getNumber().toLowerCase(Locale.ENGLISH)) : getTargetDimValueId(bizModelDim.getNumber().toLowerCase(Locale.ENGLISH));
                    if (IDUtils.isNotNull(dimensionId)) {
                        // A member id of 0 is stored as-is with no cache lookup and no member
                        // number.
                        long memberId = dynamicObject.getLong(propertyNumber);
                        emrMappingRelationEntryVo.setMemberId(memberId);
                        if (memberId != 0L) {
                            EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, dimensionId);
                            MemberBean member = emrMemberCache.getMember(memberId);
                            if (member == null) {
                                String suffix = getSuffix(isOrigin);
                                String name = bizModelDim.getNameString() + suffix;
                                // The number put into this message is the count of fields already
                                // built for this row plus one.
                                throw new KDBizException(ResManager.loadKDString("第%1$s行%2$s的成员不存在，请重新维护。"
                                        ,"EmrMappingEditPluginHelper_7", "epm-emr-business",emrMappingRelationEntryVos.size() + 1, name));
                            }
                            emrMappingRelationEntryVo.setMemberNumber(member.getNumber());
                        }
                    } else if (isEunmF7ShowType(bizModelDim)){
                        // For F7 enum fields the stored string goes into the member number.
                        emrMappingRelationEntryVo.setMemberNumber(dynamicObject.getString(propertyNumber));
                    }else {
                        // Plain fields keep their raw value from the own_/twn_ column.
                        emrMappingRelationEntryVo.setValue(dynamicObject.get(isOrigin ? getOriginSignByNumber(bizModelDim.getNumber().toLowerCase(Locale.ENGLISH)) :
                                getTargetSignByNumber(bizModelDim.getNumber().toLowerCase(Locale.ENGLISH))));
                    }
                    emrMappingRelationEntryVos.add(emrMappingRelationEntryVo);
                }
            }
            return emrMappingRelationEntryVos;
        }

        // No fields gives an empty list, which serializes as an empty JSON array.
        return new ArrayList<>(16);
    }

    /**
     * Returns the localized origin or target suffix that is appended to field names in messages.
     */
    public static String getSuffix(boolean isOrigin) {
        return isOrigin ? ResManager.loadKDString("（源）","EmrMappingEditPluginHelper_4", "epm-emr-business") : ResManager.loadKDString("（目标）","EmrMappingEditPluginHelper_5" ,"epm-emr-business");
    }

    /**
     * Loads the existing object by id and rebuilds it with isSave false, so only the modifier,
     * modifytime, header values and rows change; the save result is not read.
     */
    public static void doUpdate(Long mappingId, DynamicObjectCollection entryEntity, Map<String, Object> contextData) {
        DynamicObject mappingDyn = BusinessDataServiceHelper.loadSingle(mappingId, "emr_mapping_relation");
        buildMappingProperties(mappingDyn, entryEntity, contextData, false);
        try(TXHandle tx = TX.required("mapping_doSave")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{mappingDyn});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

}
