/*
 * Builds the allowed data range of one data adjustment scheme, keyed by field number, and checks a
 * single value against it. getSchemeDataRange reads the scheme's range entries and groups them by
 * field number. For each field the business model knows, it builds either a dimension range
 * (member numbers plus one combined QFilter) or a list of operator and value conditions for an
 * editable field. checkDataRange takes that map, a field and a value and decides whether the value
 * is inside the range; a field with no entry in the map is not restricted.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.relation.storage.filter.DataCompareUtils;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 获取数据调整方案对应的数据范围
 */
public class DataAdjustRangeHelper {
    private static final Log log = LogFactory.getLog(DataAdjustRangeHelper.class);

    /**
     * Delegates with isOnlyGetQfilter false, so dimension ranges also collect their member
     * numbers.
     */
    public static Map<String, DataAdjRangeDetail> getSchemeDataRange(Long modelId, Long bizModelId, long schemeId){
        return getSchemeDataRange(modelId,bizModelId,schemeId,false);
    }

    /**
     * When isOnlyGetQfilter is true, dimension entries get only the QFilter and memberNums stays
     * an empty set rather than null, so checkDataRange rejects every value of such a field.
     */
    public static Map<String, DataAdjRangeDetail> getSchemeDataRange(Long modelId, Long bizModelId, long schemeId,boolean isOnlyGetQfilter){
        // Returns one row per range entry; rows whose field number is blank are dropped by the
        // grouping below.
        DynamicObjectCollection doc = QueryServiceHelper.query("emr_dataadjustscheme",
                "datarangeentry.fieldnumber,datarangeentry.memberid,datarangeentry.memberscope,datarangeentry.condition",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        Map<String, DataAdjRangeDetail> result = new HashMap<>(16);
        // An unknown scheme id yields an empty map, which checkDataRange treats as no restriction
        // at all.
        if(CollectionUtils.isEmpty(doc)){
            return result;
        }
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        //维度数据范围过滤
        Map<String, List<DynamicObject>> fieldRangeMap = doc.stream()
                .filter(e -> StringUtils.isNotBlank(e.getString("datarangeentry.fieldnumber")))
                .collect(Collectors.groupingBy(k -> k.getString("datarangeentry.fieldnumber")));
        for (Map.Entry<String, List<DynamicObject>> kv : fieldRangeMap.entrySet()) {
            IBizModelDim fieldDim = bizModel.getBizModelDim(kv.getKey());
            // Range entries for fields that this business model does not have are skipped and get
            // no map entry.
            if (fieldDim == null) {
                continue;
            }

            if (IDUtils.isNotNull(fieldDim.getDimensionId())) {//维度
                EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, fieldDim.getDimensionId());
                Set<String> memberNums = new HashSet<>(16);
                // Starts as null and ORs together the scope filter of each resolved member. If no
                // member resolves, the detail carries a null filter and an empty member set.
                QFilter qFilter = null;
                for (DynamicObject dyn : kv.getValue()) {
                    long memberId = dyn.getLong("datarangeentry.memberid");
                    MemberBean member = emrMemberCache.getMember(memberId);
                    // Member ids that the dimension cache does not return are skipped silently.
                    if (member != null){
                        MemberRangeItem item = new MemberRangeItem(modelId, fieldDim.getDimensionId(), member.getViewId(), memberId,
                                RangeEnum.getRangeByVal(dyn.getString("datarangeentry.memberscope")), true);

                        // Example: entries for members A and B give the filter scope(A) OR
                        // scope(B).
                        qFilter = qFilter == null ? item.buildFilterByScope() : qFilter.or(item.buildFilterByScope());

                        if(!isOnlyGetQfilter){
                            // Adds the number of every member the item matches under its scope; a
                            // member reached through two entries is stored once because memberNums
                            // is a set.
                            item.matchItems(m -> memberNums.add(m.getNumber()));
                        }
                    }
                }
                // Dimension fields carry no operator conditions, only member numbers and the
                // filter.
                result.put(kv.getKey(), new DataAdjRangeDetail(memberNums, Collections.emptyList(), qFilter));
            } else {//可编辑字段
                List<DataAdjRangeDetail.OperValue> operValues = new ArrayList<>(16);
                for (DynamicObject dyn : kv.getValue()) {
                    if (StringUtils.isNotBlank(dyn.getString("datarangeentry.condition"))) {
                        // The condition column holds a JSON array of objects read through the keys
                        // opType and opValue.
                        List<Map<String, String>> conditonList = JSONUtils.parseArray(dyn.getString("datarangeentry.condition"), Map.class);
                        if (CollectionUtils.isNotEmpty(conditonList)) {
                            for (Map<String, String> condition : conditonList) {
                                // Operator codes that the enum does not recognise are ignored.
                                FieldConditionEnum opType = FieldConditionEnum.getEnumFromCodeOrNull(condition.get("opType"));
                                if (opType != null) {
                                    Object compareValue = null;
                                    String opValue = condition.get("opValue");
                                    // For IN, opValue is a comma-separated list. Example: "10,20"
                                    // becomes a set of the two values converted to the field's
                                    // data type; parts that convert to null are dropped, and if
                                    // none remain the condition is discarded.
                                    if (FieldConditionEnum.IN == opType && StringUtils.isNotBlank(opValue)) {
                                        String[] valueArray = opValue.split(",");
                                        Set<Object> valueSet = Arrays.stream(valueArray)
                                                .map(e -> TypeUtils.convert2OriginalValue(fieldDim.getDataType(), e))
                                                .filter(Objects::nonNull)
                                                .collect(Collectors.toSet());
                                        if (CollectionUtils.isNotEmpty(valueSet)) {
                                            compareValue = valueSet;
                                        }
                                    } else {
                                        compareValue = TypeUtils.convert2OriginalValue(fieldDim.getDataType(), opValue);
                                    }
                                    // A condition whose value could not be converted is left out
                                    // rather than stored with a null.
                                    if (compareValue != null) {
                                        operValues.add(new DataAdjRangeDetail.OperValue(opType.getCondition(), compareValue));
                                    }
                                }
                            }
                        }
                    }
                }
                // Editable fields carry no member set and no filter, which sends checkDataRange to
                // the condition branch.
                result.put(kv.getKey(), new DataAdjRangeDetail(null, operValues, null));
            }

        }
        return result;
    }

    /**
     * 校验当前操作是否在数据范围内
     */
    public static boolean checkDataRange(Map<String, DataAdjRangeDetail> schemeDataRangeConfig, FieldInfo field, Object dataValue) {
        // A null or empty config means the scheme restricts nothing, so every value passes.
        if (MapUtils.isEmpty(schemeDataRangeConfig)) {
            return true;
        }
        DataAdjRangeDetail rangeDetail = schemeDataRangeConfig.get(field.getNumber());
        if (rangeDetail == null) {
            return true;
        }
        // A configured field with a null value is always rejected.
        if (dataValue == null) {
            return false;
        }
        if (IDUtils.isNotNull(field.getDimId())) {//维度字段
            if(rangeDetail.getMemberNums() == null){
                return true;
            }
            // Compares by string, so the value must be the member number itself.
            return rangeDetail.getMemberNums().contains(dataValue.toString());
        } else {//非维度字段
            // Conditions are ORed. Example: with conditions ">= 10" and "IN {1,2}", 5 fails both
            // and returns false, while 2 passes the second. An empty condition list rejects every
            // value.
            for (DataAdjRangeDetail.OperValue operValue : rangeDetail.getOperValues()) {
                boolean check = DataCompareUtils.matchSuite(dataValue, operValue.getValue(), operValue.getQcpType(), field.getType());
                if (check) {//若有一个符合,则可以继续,否则所有筛选条件都不符合,则不能继续后续的数据调整操作
                    return true;
                }
            }
            return false;
        }
    }
}
