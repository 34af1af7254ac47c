/*
 * Builds, parses, validates and describes the filter conditions of report data areas. A condition
 * field is stored as one string: "dim@field@dimension" for a model field bound to a dimension,
 * "col@field@dataTypeCode" for a plain column, or "dim@dimension" for a dimension chosen in an
 * area configuration, and the getters split on "@" to read it back. getCondFieldComboItems offers
 * these encoded fields, verifyFilterCond checks saved condition rows, and toCondFilterDomain turns
 * the rows into dimensions with members plus QFilters. The remaining helpers build QFilter or
 * EPDMFilter objects from scope entries, convert ratio, date and enum display values, and render
 * operators and scopes as localized text. All methods are static and share no state.
 */
package kd.epm.emr.business.report.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.spread.domain.CondFilterDomain;
import kd.epm.emr.common.spread.model.Dimension;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TypeConversionUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 取筛选条件辅助类
 *
 */
public class CondFilterHelper implements IReportConstant {

    /**
     * Encodes a model field as a condition field value: a field with a dimension id gives
     * "dim@<field number>@<dimension number>", any other field gives "col@<field number>@<data
     * type code>", so both forms keep the field number at index 1 after splitting on "@".
     */
    public static String getCondFieldValue(BizModelFieldBean rfb) {
        if (IDUtils.isNotNull(rfb.getDimensionId())) {
            return "dim@" + rfb.getNumber() + "@" + RelationModelBeanProvider.getDimNum(rfb);
        }
        return "col@" + rfb.getNumber() + "@" + rfb.getDataType().getCode();
    }

    /**
     * Two-part form for dimensions picked in an area configuration; it carries no field number, so
     * getDimNumberFromCondField reads the dimension from index 1.
     */
    public static String getCondFieldValue(String dimNumber) {
        return "dim@" + dimNumber;
    }


    /**
     * Returns the second "@" segment whatever the prefix, e.g. "col@amount@x" gives "amount"; for
     * the two-part "dim@D" form this is the dimension number, not a field. Null or empty input, or
     * a value without "@", gives null.
     */
    public static String getFieldNumberFromCondField(String condField) {
        if (StringUtils.isNotEmpty(condField)) {
            String[] split = condField.split("@");
            if (split.length > 1) {
                return split[1];
            }
        }
        return null;
    }


    /**
     * Only "dim" values qualify: "dim@D" yields D and "dim@F@D" yields D, while a "col" value or
     * one without "@" returns null.
     */
    public static String getDimNumberFromCondField(String condField) {
        if (StringUtils.isNotEmpty(condField) && condField.startsWith("dim")) {
            String[] split = condField.split("@");
            if (split.length == 2) {
                // 报表空间 区域配置维度
                return split[1];
            } else if (split.length > 2) {
                // 穿透关系
                return split[2];
            }
        }
        return null;
    }

    /**
     * 从字段编号获取数据类型
     *
     * @param condField
     * @return
     */
    public static String getDataTypeFromCondField(String condField) {
        // Only the three-part "col" form carries a type code at index 2; dimension fields and
        // shorter values return null.
        if (StringUtils.isNotEmpty(condField) && condField.startsWith("col")) {
            String[] split = condField.split("@");
            if (split.length > 2) {
                return split[2];
            }
        }
        return null;
    }


    /**
     * Null when the value is not a typed column, so callers must treat null as "not a column" and
     * skip type-specific handling.
     */
    public static BizModelErDataTypeEnum getDataTypeEnumFromCondField(String condField) {
        String dataType = getDataTypeFromCondField(condField);
        if (StringUtils.isNotEmpty(dataType)) {
            return BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
        }
        return null;
    }

    /**
     * 根据模型取筛选条件字段列表
     *
     * @param modelId
     * @param dsa
     * @return
     */
    public static List<ComboItem> getCondFieldComboItems(Long modelId, IDataAreaSetting dsa) {
        // Returns an empty list, never null, when the model id or the area setting is missing.
        List<ComboItem> items = new ArrayList<>(16);
        if (IDUtils.isNull(modelId) || dsa == null) {
            return items;
        }
        // A relation area offers model fields resolved through the area's business model; the
        // LinkedHashSet keeps first-seen order and drops field numbers that appear in several
        // headers or floats.
        if (dsa.isRelation()) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = modelCache.getBizModelByNum(dsa.getBizModelNum());
            Set<String> fieldNumbers = new LinkedHashSet<>();
            if (dsa.isRelationListMode()) {
                //穿透列表,取出穿透字段列表
                dsa.getColHeaders().forEach(e -> fieldNumbers.add(e.getNumber()));
            } else {
                // Both groups returned by getFloatInfos(true) and getFloatInfos(false) are
                // gathered, and only scopes marked as floating contribute field numbers.
                List<IFloatInfo> floatInfos = new ArrayList<>(16);
                floatInfos.addAll(dsa.getFloatInfos(true));
                floatInfos.addAll(dsa.getFloatInfos(false));
                //穿透关系字段穿透，取出浮动字段
                for (IFloatInfo floatInfo : floatInfos) {
                    for (IScopeInfo scopeInfo : floatInfo.getPartition().getRowColScopeInfos()) {
                        if (scopeInfo.isFloat()) {
                            fieldNumbers.add(scopeInfo.getNumber());
                        }
                    }
                }
            }
            // Field numbers that the business model cannot resolve are skipped rather than
            // reported.
            for (String fieldNum : fieldNumbers) {
                //map fieldnumber to fieldBean
                BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum);
                if (rfb != null) {
                    items.add(new ComboItem(new LocaleString(rfb.getNameString()), getCondFieldValue(rfb)));
                }
            }
        } else {
            // Outside relations, only floating row/column scopes that carry a dimension entry
            // become options, each encoded with the two-part "dim@D" form.
            if (CollectionUtils.isNotEmpty(dsa.getRowColFloatInfos())) {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                //行列浮动的，如果包含基础维度的，取基础维度
                Map<String, Object> dimMemScope = new HashMap<>(16);
                Set<String> itemValues = new HashSet<>(16);
                for (IFloatInfo floatInfo : dsa.getRowColFloatInfos()) {
                    for (IScopeInfo scopeInfo : floatInfo.getPartition().getRowColScopeInfos()) {
                        IRowColDimensionEntry entry = scopeInfo.getRowColDimensionEntry();
                        if (entry != null && scopeInfo.isFloat()) {
                            String dimNum = entry.getDimension().getNumber();
                            DimensionBean dimBean = modelCache.getDimension(dimNum);
                            IPageDimensionEntry pe = (IPageDimensionEntry) dimMemScope.get(dimNum);
                            //合并成员的范围
                            if (pe == null) {
                                dimMemScope.put(dimNum, pe);
                            } else {
                                pe.getMembers().addAll(entry.getMembers());
                            }

                            String condFieldValue = getCondFieldValue(dimNum);
                            // itemValues makes each dimension appear once even when it floats in
                            // several scopes, because Set.add returns false for a repeat.
                            if (itemValues.add(condFieldValue)) {
                                items.add(new ComboItem(new LocaleString(dimBean.getNameString())
                                        , condFieldValue));
                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * 筛选条件实体集合转域对象
     *
     * @param modelId
     * @param dynamicObjects
     * @return
     */
    public static CondFilterDomain toCondFilterDomain(long modelId, DynamicObjectCollection dynamicObjects) {
        // Returns an empty domain, with no dimensions and no filter list set, when there are no
        // rows.
        CondFilterDomain cfd = new CondFilterDomain();
        if (CollectionUtils.isNotEmpty((dynamicObjects))) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            List<QFilter> qFilters = new LinkedList<>();
            for (DynamicObject d : dynamicObjects) {
                String condField = d.getString("condfield");

                // Dimension rows become Dimension objects carrying members and column rows become
                // QFilters; a row with any other prefix is ignored.
                if (condField.startsWith("dim")) {
                    String[] split = condField.split("@");
                    String fieldNum;
                    String dimNumber;
                    // Three parts mean a relation field bound to a dimension, so the field number
                    // is kept on the Dimension; two parts come from an area configuration and
                    // carry no field.
                    if (split.length > 2) {
                        //自定义关系
                        fieldNum = split[1];
                        dimNumber = split[2];
                    } else {
                        //区域配置
                        fieldNum = null;
                        dimNumber = split[1];
                    }
                    String condValue = d.getString("condvalue");
                    DimensionBean dimBean = modelCache.getDimension(dimNumber);
                    DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(dimBean.getId());
                    IDimension dimension = new Dimension(dimBean.getNameString(), dimBean.getNumber(), dimTypeBean.getBaseMemberModel(), fieldNum, null);
                    // condvalue holds a Base64-serialized MultiF7Result; when it is empty the
                    // dimension is still added, just with no members.
                    if (StringUtils.isNotEmpty(condValue)) {
                        String finalDimNumber = dimNumber;
                        MultiF7Result f7Result = (MultiF7Result) SerializationUtils.deSerializeFromBase64(condValue);
                        // getMemberRangeItem expands each selected member into the items it
                        // covers, and every matched item is looked up by id and added using the
                        // selection's view number.
                        for (EpbsSelectedMember m : f7Result.getSelectedMemberList()) {
                            //区间集合转列组成员
                            SpreadMemberHelper.getMemberRangeItem(dimNumber, m, modelId).matchItems(simpleItem -> {
                                MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, finalDimNumber, simpleItem.getId());
                                dimension.addMember(ObjectConvertUtils.toDimMember(mb, dimension, m.getViewNumber()));
                            });
                        }
                    }
                    cfd.addDimension(dimension);

                } else if (d.getString("condfield").startsWith("col")) {
                    // Column rows take the field number from segment 1, while
                    // getDataTypeEnumFromCondField reads the type from segment 2.
                    String fieldNum = d.getString("condfield").split("@")[1];
                    String condValue = d.getString("condvalue");
                    String condValueDisp = d.getString("condvaluedisp");
                    String cond = d.getString("cond");

                    // Rows without a value produce no filter. Values are newline separated while
                    // display values are comma separated; convertValue yields the stored values
                    // for enum fields, converted display values for ratio and date fields, and the
                    // display values as split for other types, and getQCP supplies the operator.
                    if (StringUtils.isNotEmpty(condValue)) {
                        qFilters.add(new QFilter(fieldNum, getQCP(cond),
                                CondFilterHelper.convertValue(CondFilterHelper.getDataTypeEnumFromCondField(condField),
                                        condValue.split("\\n"), condValueDisp.split(","))));
                    }
                }
            }
            // Only column rows produce filters; dimension restrictions live on the Dimension
            // objects.
            cfd.setqFilters(qFilters);
        }
        return cfd;
    }

    /**
     * 转换条件显示值
     *
     * @param condValue
     * @param condValueDisp
     * @return
     */
    public static String convertValue(BizModelErDataTypeEnum typeEnum, String condValue, String condValueDisp) {
        // Only ratio, date and enum types are rewritten; for other types, or a null display value,
        // the display string comes back unchanged. Example: RATIO with display "50%,20%" splits to
        // ["50%","20%"], converts to ["0.5","0.2"] and rejoins as "0.5,0.2". For ENUMTP the
        // comma-split stored values replace the display names.
        if (condValueDisp != null && needConvertValue(typeEnum)) {
            //加上必要的转换
            String[] converted = convertValue(typeEnum, condValue == null ? null : condValue.split(","), condValueDisp.split(","));
            StringJoiner stringJoiner = new StringJoiner(",");
            for (String str : converted) {
                stringJoiner.add(str);
            }
            return stringJoiner.toString();
        }
        return condValueDisp;
    }

    /**
     * Must list the same types the array overload of convertValue handles.
     */
    private static boolean needConvertValue(BizModelErDataTypeEnum typeEnum) {
        return typeEnum == BizModelErDataTypeEnum.RATIO || typeEnum == BizModelErDataTypeEnum.DATETIME || typeEnum == BizModelErDataTypeEnum.ENUMTP;
    }

    /**
     * Returns a new array for ratio and date, the value array itself for enums (which may be
     * null), and the display array unchanged for other types or when the display array is null.
     */
    public static String[] convertValue(BizModelErDataTypeEnum typeEnum, String[] valueSplit, String[] dispValueSplit) {
        if (dispValueSplit != null) {
            String[] converted = new String[dispValueSplit.length];
            switch (typeEnum) {
                case RATIO:
                    for (int i = 0; i < dispValueSplit.length; i++) {
                        converted[i] = convertRatio(dispValueSplit[i]);
                    }
                    return converted;
                case DATETIME:
                    for (int i = 0; i < dispValueSplit.length; i++) {
                        converted[i] = convertDate(dispValueSplit[i]);
                    }
                    return converted;
                // Enum conditions are matched by stored value, not by the display names the user
                // sees.
                case ENUMTP:
                    // 直接使用枚举值
                    return valueSplit;
                default:
                    break;
            }
        }

        return dispValueSplit;
    }

    /**
     * 转换日期格式
     *
     * @param strDate
     * @return
     */
    public static String convertDate(String strDate) {
        // The format is chosen from the text: "/" selects yyyy/MM/dd, otherwise yyyy-MM-dd, and a
        // ":" appends a time part, so "2020/05/30 08:00:00" parses with "yyyy/MM/dd HH:mm:ss". The
        // parsed date is re-emitted by DateTimeUtils.format; a parse failure or null result
        // returns the input unchanged.
        try {
            Date date = null;
            String fmt = "yyyy-MM-dd";
            if (strDate != null && strDate.contains("/")) {
                fmt = "yyyy/MM/dd";
            }
            if (strDate != null && strDate.contains(":")) {
                fmt += " HH:mm:ss";
            }
            date = DateTimeUtils.parseDate(strDate, fmt);
            return date == null ? strDate : DateTimeUtils.format(date);
        } catch (ParseException e) {
        }
        return strDate;
    }

    /**
     * 转成百分比数值
     *
     * @param str
     * @return
     */
    public static String convertRatio(String str) {
        // Only values ending in "%" are scaled: "12.5%" becomes 12.5 / 100 = "0.125". Dividing by
        // 100 always has a finite decimal result, so the unscaled BigDecimal.divide cannot fail on
        // a non-terminating quotient. A value without "%" is returned as is, and one that fails
        // conversion is returned with the "%" already removed.
        if (str.endsWith("%")) {
            str = str.substring(0, str.length() - 1);
            try {
                return TypeConversionUtils.objToBigDecimal(str).divide(new BigDecimal("100")) + "";
            } catch (Exception ex) {
            }
        }
        return str;
    }

    public static boolean isValidDecimal(String str) {
        // A null or non-numeric string makes the constructor throw, which is reported as false;
        // standard BigDecimal syntax such as "1e3" is accepted.
        try {
            new BigDecimal(str);
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    public static boolean isValidDecimal(String[] strs) {
        // A null or empty array counts as valid; the first invalid element ends the check with
        // false.
        if (strs != null) {
            for (String str : strs) {
                if (!isValidDecimal(str)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidDate(String[] strs) {
        // Same all-or-nothing rule for dates, checked element by element with isValidDateFormat.
        if (strs != null) {
            for (String str : strs) {
                if (!isValidDateFormat(str)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidRatio(String str) {
        // One trailing "%" is removed before the decimal check, so "15" and "15%" pass but "15%%"
        // does not.
        try {
            if (str != null && str.endsWith("%")) {
                str = str.substring(0, str.length() - 1);
            }
            return isValidDecimal(str);
        } catch (Exception ex) {

        }
        return false;
    }

    public static boolean isValidRatio(String[] strs) {
        if (strs != null) {
            for (String str : strs) {
                if (!isValidRatio(str)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidEnumValues(Long modelId, Long enumId, String[] numbers, String[] names) {
        // Without both a model id and an enum id nothing can be checked, so the values are
        // accepted.
        if (!IDUtils.isNotNull(modelId) || !IDUtils.isNotNull(enumId)) {
            return true;
        }
        EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(modelId, enumId);
        Set<String> validNumbers = new HashSet<>(16);
        Set<String> validNames = new HashSet<>(16);
        // Collects both the display names (the map keys) and the enum numbers from the cached
        // enum.
        enumCache.getEnum().getEnumValueBeanByNameMap().forEach((k, v) -> {
            validNames.add(k);
            validNumbers.add(v.getNumber());
        });
        // Numbers take precedence: names are checked only when no numbers are given, and with
        // neither the result is true.
        if (numbers != null && numbers.length > 0) {
            for (String enumVal : numbers) {
                if (!validNumbers.contains(enumVal)) {
                    return false;
                }
            }
        } else if (names != null && names.length > 0) {
            for (String enumVal : names) {
                if (!validNames.contains(enumVal)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidEnumValues(Long modelId, Long enumId, String[] names) {
        return isValidEnumValues(modelId, enumId, null, names);
    }

    /**
     * 是否只需要一个值就可以查询
     *
     * @param cond
     * @return
     */
    public static boolean isSingleValueCond(String cond) {
        // Operators that compare against exactly one value, as opposed to set operators such as
        // in.
        return "=".equals(cond) || "!=".equals(cond)
                || "<>".equals(cond) || ">".equals(cond) || ">=".equals(cond)
                || "<".equals(cond) || "<=".equals(cond);
    }


    /**
     * 筛选条件运算符转查询方式
     *
     * @param cond
     * @return
     */
    public static String getQCP(String cond) {
        // Maps a stored operator to a QFilter operator: "contains" becomes like, "equals" becomes
        // =, and every other value, null included, becomes in.
        return "contains".equals(cond) ? "like"
                : "equals".equals(cond) ? "=" : "in";
    }

    public static String verifyFilterCond(DynamicObjectCollection dynamicObjects) {
        // Returns null when every row is valid, otherwise a single localized message.
        String result = null;
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            // Row numbers in messages are 1-based and follow collection order.
            int row = 1;
            for (DynamicObject dynamicObject : dynamicObjects) {
                String condField = dynamicObject.getString("condfield");
                String condValue = dynamicObject.getString("condvalue");
                // An incomplete row stops the whole check at once with the generic message.
                if (StringUtils.isEmpty(condField) || StringUtils.isEmpty(condValue)) {
                    //请维护完整的筛选条件。
                    result = ResManager.loadKDString("请维护完整的筛选条件。", "CondFilterHelper_1",
                            "epm-emr-business");
                    break;
                }
                String dataType;
                // Only typed column fields are format-checked; dimension fields and columns
                // without a type code pass once they are filled in.
                if (condField.startsWith("col") && (dataType = getDataTypeFromCondField(condField)) != null) {
                    // Each newline-separated value is checked on its own, e.g. "10\nabc" fails on
                    // "abc".
                    String[] condValueSplit = condValue.split("\\n");
                    BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
                    switch (typeEnum) {
                        case NUMBER:
                        case CURRENCY:
                        case LONG:
                        case INTEGER:
                            //check if value is number;
                            for (String str : condValueSplit) {
                                if (!isValidNumberFormat(str)) {
                                    //筛选维条件第%s行：请输入正确的数值格式。
                                    result = ResManager.loadKDString("筛选维条件第%s行：请输入正确的数值格式。", "CondFilterHelper_3",
                                            "epm-emr-business", row);
                                    // This break only leaves the value loop; later rows are still
                                    // checked, so the returned message belongs to the last failing
                                    // row unless an incomplete row ends the scan first.
                                    break;
                                }
                            }
                            break;
                        case RATIO:
                            //验证数字格式，百分比先去掉%;
                            for (String str : condValueSplit) {
                                // A trailing "%" is allowed for ratios, so "50%" is checked as
                                // "50".
                                if (str.endsWith("%")) {
                                    str = str.substring(0, str.length() - 1);
                                }
                                if (!isValidNumberFormat(str)) {
                                    //筛选维条件第%s行：请输入正确的数值格式。
                                    result = ResManager.loadKDString("筛选维条件第%s行：请输入正确的数值格式。", "CondFilterHelper_3",
                                            "epm-emr-business", row);
                                    break;
                                }
                            }
                            break;
                        // Dates follow the same format choice as convertDate; other types, such as
                        // strings and enums, get no format check.
                        case DATETIME:
                            for (String str : condValueSplit) {
                                if (!isValidDateFormat(str)) {
                                    //第%s行筛选维条件格式错误，请输入正确的日期格式，如2020-05-30 或 2020/05/30 00:00:00。
                                    result = ResManager.loadKDString("第%s行筛选维条件格式错误，请输入正确的日期格式，如2020-05-30 或 2020/05/30 00:00:00。",
                                            "CondFilterHelper_2",
                                            "epm-emr-business", row);
                                    break;
                                }
                            }
                    }
                }
                row++;
            }
        } else {
            //请维护完整的筛选条件。
            result = ResManager.loadKDString("请维护完整的筛选条件。", "CondFilterHelper_1",
                    "epm-emr-business");
        }
        return result;
    }

    public static boolean isValidDateFormat(String str) {
        // Uses the same format choice as convertDate; only a ParseException counts as invalid, so
        // any other exception from parseDate propagates to the caller.
        try {
            String fmt = "yyyy-MM-dd";
            if (str != null && str.contains("/")) {
                fmt = "yyyy/MM/dd";
            }
            if (str != null && str.contains(":")) {
                fmt += " HH:mm:ss";
            }
            DateTimeUtils.parseDate(str, fmt);
            return true;
        } catch (ParseException e) {
        }
        return false;
    }

    /**
     * 验证数字格式
     *
     * @param numStr
     * @return
     */
    public static boolean isValidNumberFormat(String numStr) {
        // Any exception from TypeConversionUtils.objToBigDecimal is treated as an invalid number.
        try {
            TypeConversionUtils.objToBigDecimal(numStr);
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * 构造edpm过滤条件
     *
     * @return
     */
    public static QFilter getCustomFilter(List<QFilter> qFilters) {
        // Only like filters with a value are used; each becomes an or-group of its values, and
        // later groups are joined with and onto the first. Returns null for an empty list or when
        // no like filter is present.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            QFilter epdmFilter = null;
            for (QFilter qFilter : qFilters) {
                if (qFilter.getValue() != null) {
                    if ("like".equals(qFilter.getCP())) {
                        if (epdmFilter == null) {
                            epdmFilter = oneLikeQFilter(qFilter);
                        } else {
                            epdmFilter.and(oneLikeQFilter(qFilter));
                        }
                    }
                }
            }
            return epdmFilter;
        } else {
            return null;
        }
    }

    /**
     * 解析like过滤条件
     *
     * @param qFilter
     * @return
     */
    public static QFilter oneLikeQFilter(QFilter qFilter) {
        QFilter epdmFilter = null;
        // Each distinct value becomes its own "%value%" like test and the tests are or-ed, e.g.
        // values ["ab","cd"] on field name give name like %ab% or name like %cd%. Returns null for
        // a non-like filter or when there are no values; the order follows the set, not the input.
        if (qFilter != null && "like".equals(qFilter.getCP())) {
            for (String val : getValues(qFilter.getValue())) {
                if (epdmFilter == null) {
                    epdmFilter = new QFilter(qFilter.getProperty(), qFilter.getCP(), toLikeValue(val));
                } else {
                    epdmFilter.or(new QFilter(qFilter.getProperty(), qFilter.getCP(), toLikeValue(val)));
                }
            }
        }
        return epdmFilter;
    }

    public static String toLikeValue(String val) {
        return toLikeValue(val, true, true);
    }

    /**
     * Adds the SQL wildcard on the chosen sides, e.g. ("ab", true, false) gives "%ab"; a null val
     * becomes the text "null" through string concatenation.
     */
    public static String toLikeValue(String val, boolean left, boolean right) {
        return (left ? "%" : "") + val + (right ? "%" : "");
    }

    public static Set<String> getValues(Object valueObj) {
        // A String[] is deduplicated into a set, a single String becomes a one-element set, and
        // anything else, null included, yields an empty set.
        if (valueObj instanceof String[]) {
            return Arrays.stream((String[]) valueObj).collect(Collectors.toSet());
        } else if (valueObj instanceof String) {
            return Sets.newHashSet((String) valueObj);
        } else {
            return new HashSet<>(16);
        }
    }

    //运算符转显示文本
    public static String transCP(String cp) {
        // Returns null for an empty operator or one not listed below.
        String translated = null;
        if (StringUtils.isNotEmpty(cp)) {

            switch (cp) {
                case "=": {
                    //等于
                    translated = ResManager.loadKDString("等于", "CondFilterHelper_4", "epm-emr-business");
                    break;
                }
                // "<>" and "!=" share one label.
                case "<>":
                case "!=": {
                    //不等于
                    translated = ResManager.loadKDString("不等于", "CondFilterHelper_5", "epm-emr-business");
                    break;
                }
                case ">": {
                    //大于
                    translated = ResManager.loadKDString("大于", "CondFilterHelper_6", "epm-emr-business");
                    break;
                }
                case "<": {
                    //小于
                    translated = ResManager.loadKDString("小于", "CondFilterHelper_7", "epm-emr-business");
                    break;
                }
                case ">=": {
                    //大于等于
                    translated = ResManager.loadKDString("大于等于", "CondFilterHelper_8", "epm-emr-business");
                    break;
                }
                case "<=": {
                    //小于等于
                    translated = ResManager.loadKDString("小于等于", "CondFilterHelper_9", "epm-emr-business");
                    break;
                }
                case "in": {
                    //在...中
                    translated = ResManager.loadKDString("在...中", "CondFilterHelper_10", "epm-emr-business");
                    break;
                }
                case "not in": {
                    //不在...中
                    translated = ResManager.loadKDString("不在...中", "CondFilterHelper_11", "epm-emr-business");
                    break;
                }
                //类似于 包含
                case "like": {
                    translated = ResManager.loadKDString("包含", "CondFilterHelper_12", "epm-emr-business");
                    break;
                }
                case "not like": {
                    translated = ResManager.loadKDString("不包含", "CondFilterHelper_13", "epm-emr-business");
                    break;
                }

                case "is null": {
                    //为空
                    translated = ResManager.loadKDString("为空", "CondFilterHelper_14", "epm-emr-business");
                    break;
                }
                case "is not null": {
                    //不为空
                    translated = ResManager.loadKDString("不为空", "CondFilterHelper_15", "epm-emr-business");
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return translated;
    }

    /**
     * 换行请用\n
     *
     * @param str
     * @param value
     * @return
     */
    public static String transToMultiLine(String str, String value) {
        // str is used as a regular expression by replaceAll, so characters like "|" or "." act as
        // regex syntax; e.g. str ";" turns "a;b" into "a\nb". A null str or value returns value
        // unchanged.
        String transValue = value;
        if (str != null && value != null) {
            transValue = value.replaceAll(str, "\n");
        }
        return transValue;
    }

    /**
     * 构造fieldScope
     *
     * @param number
     * @param fieldScope
     * @return
     */
    public static IScopeInfo getFieldScope(String number, FieldScope fieldScope) {
        // Wraps one field scope in a new ScopeInfo under the given number; returns null if either
        // argument is null.
        if (number != null && fieldScope != null) {
            ScopeInfo scopeInfo = new ScopeInfo();
            scopeInfo.setNumber(number);
            scopeInfo.addFieldScope(fieldScope);
            return scopeInfo;
        }
        return null;
    }

    /**
     * 转换FieldScope
     *
     * @param fieldScope
     * @return
     */
    public static String transScopeInfo(FieldScope fieldScope) {
        if (fieldScope != null) {
            // A summary scope is described by its sum title instead of its conditions.
            if (fieldScope.isSum()) {
                return fieldScope.getSumTitle();
            }
            return transScopeEntries(fieldScope.getScopes());
        }
        return null;
    }

    /**
     * 转换fieldScope条件描述
     *
     * @param scopeInfo
     * @return
     */
    public static String transScopeInfo(IScopeInfo scopeInfo) {
        // Same description as the FieldScope overload, read from the scope info's field scope;
        // null when either is missing.
        if (scopeInfo != null && scopeInfo.getFieldScope() != null) {
            if (scopeInfo.getFieldScope().isSum()) {
                return scopeInfo.getFieldScope().getSumTitle();
            }
            return transScopeEntries(scopeInfo.getFieldScope().getScopes());
        }
        return null;
    }

    public static String transScopeEntries(List<FieldScope.ScopeEntry> scopeEntries) {
        StringBuilder sb = new StringBuilder();
        // Each entry is written as operator label plus display value, with "in" and "not in" using
        // their own templates, and the or/and word taken from the current entry goes between
        // entries. Example: [= 5 (or), > 10] reads as the equals label, 5, the or word, the
        // greater-than label, 10. Entries without an operator are skipped; a null or empty list
        // gives an empty string.
        if (CollectionUtils.isNotEmpty(scopeEntries)) {
            int i = 0;
            int size = scopeEntries.size();
            for (FieldScope.ScopeEntry entry : scopeEntries) {
                if (entry.getCp() == null) {
                    continue;
                }
                String transCP = transCP(entry.getCp());
                String transValue = entry.ofDispValue() + "";
                if (entry.getCp().equals("in")) {
                    //在%s中
                    sb.append(String.format(ResManager.loadKDString("在%s中", "CondFilterHelper_16", "epm-emr-business"), transValue));
                } else if (entry.getCp().equals("not in")) {
                    //不在%s中
                    sb.append(String.format(ResManager.loadKDString("不在%s中", "CondFilterHelper_17", "epm-emr-business"), transValue));
                } else {
                    sb.append(transCP).append(transValue);
                }

                if (i < size - 1) {
                    //或者
                    String orword = entry.isOr() ? ResManager.loadKDString("或者", "CondFilterHelper_18", "epm-emr-business")
                            //并且
                            : ResManager.loadKDString("并且", "CondFilterHelper_19", "epm-emr-business");
                    sb.append(orword);
                }
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * scopeEntry构造EPDMFilter
     *
     * @param field
     * @param entry
     * @return
     */
    public static EPDMFilter getEPDMFilter(String field, FieldScope.ScopeEntry entry) {
        EPDMFilter filter = null;
        if (field != null && entry != null) {
            // Set operators split a String value on commas into an array, e.g. "a,b" becomes
            // ["a","b"]; a non-String value falls through to the last branch unchanged.
            if (("in".equals(entry.getCp()) || "not in".equals(entry.getCp()))
                    && entry.getValue() instanceof String) {
                filter = new EPDMFilter(field, entry.getCp(), ((String) entry.getValue()).split(","));
            } else if (("like".equals(entry.getCp()) || "not like".equals(entry.getCp()))
                    && entry.getValue() instanceof String) {
                // Several like parts are each wrapped in "%...%" and joined: not like with and, so
                // no part may match; like with or, so any part may match.
                String[] split = ((String) entry.getValue()).split(",");
                if (split.length > 1) {
                    filter = new EPDMFilter(field, entry.getCp(), "%" + split[0] + "%");
                    for (int i = 1; i < split.length; i++) {
                        if ("not like".equals(entry.getCp())) {
                            filter.and(new EPDMFilter(field, entry.getCp(), "%" + split[i] + "%"));
                        } else {
                            filter.or(new EPDMFilter(field, entry.getCp(), "%" + split[i] + "%"));
                        }
                    }
                } else {
                    // A single part wraps the whole value, e.g. "ab" becomes "%ab%".
                    filter = new EPDMFilter(field, entry.getCp(), "%" + entry.getValue() + "%");
                }
            } else {
                // All other operators, and set or like operators with non-String values, pass the
                // value through as is.
                filter = new EPDMFilter(field, entry.getCp(), entry.getValue());
            }
        }
        return filter;
    }

    /**
     * scopeEntry构造QFilter
     *
     * @param field
     * @param entry
     * @return
     */
    public static QFilter getQFilter(String field, FieldScope.ScopeEntry entry) {
        // Follows getEPDMFilter rule for rule but builds QFilter objects, so the two must change
        // together.
        QFilter filter = null;
        if (field != null && entry != null) {
            if (("in".equals(entry.getCp()) || "not in".equals(entry.getCp()))
                    && entry.getValue() instanceof String) {
                filter = new QFilter(field, entry.getCp(), ((String) entry.getValue()).split(","));
            } else if (("like".equals(entry.getCp()) || "not like".equals(entry.getCp()))
                    && entry.getValue() instanceof String) {
                String[] split = ((String) entry.getValue()).split(",");
                if (split.length > 1) {
                    filter = new QFilter(field, entry.getCp(), "%" + split[0] + "%");
                    for (int i = 1; i < split.length; i++) {
                        if ("not like".equals(entry.getCp())) {
                            filter.and(new QFilter(field, entry.getCp(), "%" + split[i] + "%"));
                        } else {
                            filter.or(new QFilter(field, entry.getCp(), "%" + split[i] + "%"));
                        }
                    }
                } else {
                    filter = new QFilter(field, entry.getCp(), "%" + entry.getValue() + "%");
                }
            } else {
                filter = new QFilter(field, entry.getCp(), entry.getValue());
            }
        }
        return filter;
    }

    /**
     * 是否多个值，有就说明有逗号分隔
     *
     * @param condVal
     * @return
     */
    public static boolean isMultiValue(String condVal) {
        // A comma anywhere marks several values, matching the comma splitting in getQFilter and
        // getEPDMFilter.
        return StringUtils.isNotEmpty(condVal) && condVal.contains(",");
    }

    /**
     * 过滤范围是否非空
     *
     * @param scopeInfo
     * @return
     */
    public static boolean isNotEmptyScope(IScopeInfo scopeInfo) {
        // Field scopes win when present: the scope is non-empty if any field scope has at least
        // one entry; otherwise a row/column dimension entry must have members. Null input gives
        // false.
        if (scopeInfo != null) {
            if (CollectionUtils.isNotEmpty(scopeInfo.getFieldScopes())) {
                return scopeInfo.getFieldScopes().stream().anyMatch(e -> CollectionUtils.isNotEmpty(e.getScopes()));
            } else if (scopeInfo.getRowColDimensionEntry() != null) {
                return CollectionUtils.isNotEmpty(scopeInfo.getRowColDimensionEntry().getMembers());
            }
        }
        return false;
    }

    /**
     * 过滤条件必定是单个值
     *
     * @param fieldScope
     * @return
     */
    public static boolean isSingleValue(FieldScope fieldScope) {
        // True only for a single non-summary entry whose operator is = or is null.
        FieldScope.ScopeEntry scopeEntry = getSingleScopeEntry(fieldScope);
        if (scopeEntry != null) {
            return "=".equals(scopeEntry.getCp()) || "is null".equals(scopeEntry.getCp());
        }
        return false;

    }

    public static boolean isNullValue(FieldScope fieldScope) {
        FieldScope.ScopeEntry scopeEntry = getSingleScopeEntry(fieldScope);
        return scopeEntry != null && "is null".equals(scopeEntry.getCp());
    }

    /**
     * Returns the value only for an = entry; an is null entry also yields null, so isNullValue is
     * needed to tell the two apart.
     */
    public static Object getSingleValue(FieldScope fieldScope) {
        FieldScope.ScopeEntry scopeEntry = getSingleScopeEntry(fieldScope);
        if (scopeEntry != null && "=".equals(scopeEntry.getCp())) {
            //等于
            return scopeEntry.getValue();
        }
        return null;
    }

    /**
     * 单个过滤条件
     *
     * @param fieldScope
     * @return
     */
    public static FieldScope.ScopeEntry getSingleScopeEntry(FieldScope fieldScope) {
        // A summary scope, a null list, or any entry count other than one gives null.
        if (fieldScope != null && !fieldScope.isSum()
                && fieldScope.getScopes() != null && fieldScope.getScopes().size() == 1) {
            return fieldScope.getScopes().get(0);
        }
        return null;
    }

    public static boolean isSingleValue(String cp, String val) {
        // Decided by the operator alone: true for "is null" or "=".
        if (StringUtils.isNotEmpty(cp)) {
            return "is null".equals(cp) || "=".equals(cp);
        }
        return false;
    }

    /**
     * 获取为空的Filter
     *
     * @param storeByMDD
     * @param number
     * @param type
     * @return
     */
    public static EPDMFilter getIsNullFilter(boolean storeByMDD, String number, BizModelErDataTypeEnum type) {
        // When stored by MDD, emptiness is a real null; otherwise an empty value is matched as
        // equal to the data type's default value, falling back to is null when the type is
        // unknown.
        if (storeByMDD) {
            return new EPDMFilter(number, "is null", null);
        }
        if (type != null) {
            return new EPDMFilter(number, "=", type.getDefValue());
        }
        return new EPDMFilter(number, "is null", null);
    }

    /**
     * 取QFilter为空的条件
     *
     * @param storeByMDD
     * @param number
     * @param type
     * @return
     */
    public static QFilter getIsNullQFilter(boolean storeByMDD, String number, BizModelErDataTypeEnum type) {
        // Same rule as getIsNullFilter, built as a QFilter.
        if (storeByMDD) {
            return new QFilter(number, "is null", null);
        }
        if (type != null) {
            return new QFilter(number, "=", type.getDefValue());
        }
        return new QFilter(number, "is null", null);
    }


    public static List<QFilter> getNestFilters(QFilter qFilter, boolean isAnd) {
        List<QFilter> result = new ArrayList<>();
        // Looks one level deep at the nests of qFilter and keeps those whose and/or flag equals
        // isAnd (Boolean.compare returns 0 on equal flags); the root condition itself is not
        // included.
        if (qFilter != null && CollectionUtils.isNotEmpty(qFilter.getNests(false))) {
            for (QFilter.QFilterNest n : qFilter.getNests(false)) {
                if (n.getFilter() != null && Boolean.compare(n.isAnd(), isAnd) == 0) {
                    result.add(n.getFilter());
                }
            }
        }
        return result;
    }

    public static List<String> getValidCPbyDataType(BizModelErDataTypeEnum typeEnum) {
        // Default list without the is null option.
        return getValidCPbyDataType(typeEnum, false);
    }

    /**
     * 取字段类型的取值方式
     *
     * @param typeEnum
     * @param isAllowSetNull
     * @return
     */
    public static List<String> getValidCPbyDataType(BizModelErDataTypeEnum typeEnum, boolean isAllowSetNull) {
        // Numeric and ratio types allow comparisons and set operators; strings, dates and enums
        // allow only equality and set operators; any other or null type gives an empty list.
        List<String> cpList = new ArrayList<>(16);
        if (typeEnum != null) {
            switch (typeEnum) {
                case LONG:
                case CURRENCY:
                case INTEGER:
                case NUMBER:
                case RATIO:
                    cpList = Lists.newArrayList("=", "!=", ">", "<", ">=", "<=", "in", "not in");
                    break;
                case STRING:
                    cpList = Lists.newArrayList("=", "!=", "in", "not in");
                    break;
                case DATETIME:
                    cpList = Lists.newArrayList("=", "!=", "in", "not in");
                    break;
                case ENUMTP:
                    cpList = Lists.newArrayList("=", "!=", "in", "not in");
                    break;
                default:
                    break;
            }
        }
        // is null is appended last, even to an empty list; Lists.newArrayList returns a mutable
        // ArrayList, so the add succeeds.
        if (isAllowSetNull) {
            cpList.add("is null");
        }
        return cpList;
    }
}
