/*
 * Helpers for mapping relations: they turn each mapping entry row's origin and target JSON into
 * key strings and gather them into an origin-to-target map, look up the business model a mapping
 * belongs to, and find and name the rules that reference given mappings. buildMappingKeyMap calls
 * buildKey for both sides of every row, and buildKey resolves each field through the BizModelBean
 * that getBizModelBean returns from the model cache. convertValue turns a stored string into a
 * typed value by field data type. All methods are static and hold no state.
 */
package kd.epm.emr.business.rules.mapping.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class EmrMappingRelationServiceHelper {

    // region utils


    public static Map<String, String> buildMappingKeyMap(BizModelBean bizModelBean,DynamicObjectCollection mappingentry, boolean onlyMember) {
        Map<String, String> map = new HashMap<>(mappingentry.size());
        for (DynamicObject mappingEntryDyn : mappingentry) {
            List<EmrMappingRelationEntryVo> originEntryVoList = JSONUtils.parseArray(mappingEntryDyn.getString("originmappingtext"), EmrMappingRelationEntryVo.class);
            List<EmrMappingRelationEntryVo> targetEntryVoList = JSONUtils.parseArray(mappingEntryDyn.getString("targetmappingtext"), EmrMappingRelationEntryVo.class);
            if (CollectionUtils.isNotEmpty(originEntryVoList) && CollectionUtils.isNotEmpty(targetEntryVoList)) {
                map.put(buildKey(bizModelBean,originEntryVoList, onlyMember), buildKey(bizModelBean,targetEntryVoList, onlyMember));
            }
        }
        return map;
    }


    /**
     * Each entry's field id is resolved against the model; dimension-backed fields contribute
     * their member number and other fields their value formatted by data type. Example: dimension
     * "E1" with member "M1" and plain field "F2" give "E1|M1,F2|" plus the formatted value, or
     * just "M1," plus the formatted value when onlyMember is true.
     */
    public static String buildKey(BizModelBean bizModelBean,List<EmrMappingRelationEntryVo> entryVoList, boolean onlyMember) {
        return entryVoList.stream()
                .map(entryVo ->{
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entryVo.getFieldId());
                    return (onlyMember ? "" : bizModelDim.getNumber() +"|" ) + (IDUtils.isNotNull(bizModelDim.getDimensionId()) ? entryVo.getMemberNumber() : RuleUtil.formatValue(bizModelDim.getDataType(),entryVo.getValue(),bizModelBean.isMultiModel()));
                }).collect(Collectors.joining(","));
    }



    /**
     * Reads the model and business model ids from the mapping record and resolves them through the
     * model cache, not the database.
     */
    public static BizModelBean getBizModelBean(DynamicObject mappingDyn){
        long modelId = mappingDyn.getLong("model_id");
        long bizModelId = mappingDyn.getLong("bizmodel_id");
        return EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }


    /**
     * 获取依赖的规则
     */
    public static List<DynamicObject> getReferencedRules(Collection<Long> mappingIds){
        // Null or empty input returns an empty list without running a query.
        if(CollectionUtils.isEmpty(mappingIds)){
            return Collections.emptyList();
        }
        // Matches rules whose multi-valued mappingids field contains any of the given mapping ids.
        QFilter qFilter = new QFilter("mappingids.fbasedataid","in",mappingIds);
        DynamicObjectCollection referencedRules = QueryServiceHelper.query("emr_rule_entity", "id,number,name,mappingids.fbasedataid,ruletype",
                qFilter.toArray());
        if(CollectionUtils.isEmpty(referencedRules)){
            return Collections.emptyList();
        }
        return referencedRules;
    }

    /**
     * Builds a new bos_user object with only the current user's id set, so it can be assigned as a
     * user reference without loading the user.
     */
    public static DynamicObject getUser() {
        RequestContext context = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", context.getCurrUserId());
        return user;
    }


    /**
     * @return 规则类型字段如果是值转换，则返回值转换_编号_名称
     */
    public static String getRuleName(DynamicObject rule){
        return EmrRuleConstant.RULE_TYPE_NAME_MAP.get(rule.getString("ruletype")) + "_"
                + rule.getString("number") + "_"
                + rule.getString("name");
    }


    /**
     * @return 依赖的规则中如果类型是值转换的，则返回值转换_编号_名称
     */
    public static String getReferenceRulesName(List<DynamicObject> referenceRules){
        // Uses the same type_number_name format as getRuleName, joined by commas; an empty or null
        // list gives an empty string.
        if(CollectionUtils.isEmpty(referenceRules)){
            return "";
        }

        return referenceRules.stream()
                .map(rule -> EmrRuleConstant.RULE_TYPE_NAME_MAP.get(rule.getString("ruletype")) + "_"
                        + rule.getString("number") + "_"
                        + rule.getString("name"))
                .collect(Collectors.joining(","));
    }

    /**
     * 转换值类型，空值需要根据字段数据类型才转换
     */
    public static Object convertValue(BizModelErDataTypeEnum dataTypeEnum,String value,boolean isMulti) {
        // A null input stays null whatever the type.
        if (value == null) {
            return null;
        }
        // The literal text "null" in any case becomes null only for multi-model fields or datetime
        // fields; in every other case the value goes on to be converted. Example: isMulti true, a
        // decimal type and "NULL" skip this block and return null.
        if (!isMulti && dataTypeEnum != BizModelErDataTypeEnum.DATETIME ||
                !value.toLowerCase(Locale.ENGLISH).equals("null")) {
            // An empty string stays as it is, except for datetime fields, where it becomes null.
            if (StringUtils.isEmpty(value)) {
                if (dataTypeEnum == BizModelErDataTypeEnum.DATETIME) {
                    return null;
                }
                return value;
            }
            if (dataTypeEnum == BizModelErDataTypeEnum.DATETIME) {
                // The parse only checks the date; a valid date falls through and is returned as
                // the original string, while an unparseable one gives null.
                try {
                    DateTimeUtils.parseDate(value);
                } catch (Exception ignore) {
                    return null;
                }
            } else if (dataTypeEnum.isDecimal()) {
                // Numeric parsing is not wrapped in a try, so text that is not a number throws a
                // NumberFormatException to the caller; "12.50" on a decimal field gives BigDecimal
                // 12.50.
                return new BigDecimal(value);
            } else if (dataTypeEnum == BizModelErDataTypeEnum.INTEGER) {
                return Integer.parseInt(value);
            } else if (dataTypeEnum == BizModelErDataTypeEnum.LONG) {
                return Long.parseLong(value);
            }
            return value;
        }
        return null;
    }

    // endregion

    public static DynamicObject loadOneMappingRelation(String selectFields,long pkId) {
        // Loads the single mapping relation with this id, with only the requested fields.
        return BusinessDataServiceHelper.loadSingle("emr_mapping_relation", selectFields,
                new QFilter("id", "=", pkId).toArray());
    }


}
