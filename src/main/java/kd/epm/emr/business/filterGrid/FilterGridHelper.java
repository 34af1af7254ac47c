/*
 * Turns business-model field metadata and saved filter conditions into filter-grid columns, filter
 * rows, query filters and display text. getColumns narrows the platform's generated filter columns
 * by field type and keeps a single column per enum field. filterFCByQFilter reads the AND clauses
 * of a serialized QFilter, finds each clause's column and field, and sends datetime, enum and all
 * other fields to their own row builders. getQFilter resolves the model's form id and converts a
 * condition JSON into a QFilter through the permission data-rule conversion. The display-text
 * methods group a condition's rows by relation field and render them as localized text. All
 * members are static and share no mutable state; the only static fields are the logger and two
 * map-key constants.
 */
package kd.epm.emr.business.filterGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.AnalysisDateUtil;
import kd.epm.emr.business.filterGrid.base.EmrFilterColumnEnum;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;

import org.elasticsearch.common.Strings;

public class FilterGridHelper {
    /**
     * Logger used by filterFCByQFilter to record the parsed QFilter and by existMetadataDao to
     * record failed metadata lookups.
     */
    private static final Log log = LogFactory.getLog(FilterGridHelper.class);
    /**
     * Key in each filter column map that holds its List of CompareTypeDto; getColumns removes it
     * and puts a narrowed list back under the same key.
     */
    protected static final String COMPARE_TYPE="compareTypes";
    /**
     * Key in each filter column map that holds the column's field name, either plain or dotted
     * such as a field number followed by ".name" or ".number"; every name-matching method in this
     * class reads it.
     */
    protected static final String FILE_NAME="fieldName";

    /**
     * 获取基础数据类型对应的过滤条件支持项
     * */
    private static Map<String,List<String>> getTypes(){
        // Builds a new map on each call, keyed by the column "type" value and giving the
        // compare-type ids allowed for it. Datetime allows only BETWEEN, and number allows
        // equality and ordering but not IN. Any type missing here makes getColumns fall back to
        // the first two compare types of the column.
        Map<String,List<String>> map = new HashMap<>();
        map.put("text", Arrays.asList(EmrFilterColumnEnum.EQUAL.getIndex(), EmrFilterColumnEnum.UN_EQUAL.getIndex(), EmrFilterColumnEnum.IN.getIndex(), EmrFilterColumnEnum.NOT_IN.getIndex()));
        map.put("basedata", Arrays.asList(EmrFilterColumnEnum.EQUAL.getIndex(), EmrFilterColumnEnum.UN_EQUAL.getIndex(), EmrFilterColumnEnum.IN.getIndex(), EmrFilterColumnEnum.NOT_IN.getIndex()));
        map.put("datetime", Collections.singletonList(EmrFilterColumnEnum.BETWEEN.getIndex()));
        map.put("number", Arrays.asList(EmrFilterColumnEnum.EQUAL.getIndex(), EmrFilterColumnEnum.UN_EQUAL.getIndex(), EmrFilterColumnEnum.GREATER.getIndex(), EmrFilterColumnEnum.GREATEREQUAL.getIndex(), EmrFilterColumnEnum.SMALLER.getIndex(), EmrFilterColumnEnum.SMALLEREQUAL.getIndex()));
        return map;
    }
    /**
     * Gives every ENUMTP relation field three keys, the lowercased number alone and with ".number"
     * and ".name", all mapped to that lowercased number. For a field numbered Status the keys are
     * status, status.number and status.name, each mapped to status, so any filter column name of
     * an enum resolves back to its field.
     */
    public static  Map<String,String> getEnumMap(Long modelId, Long bizModelId){
        List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);
        Map<String,String> enumBeanNumberMap = new HashMap<>(fieldBeans.size());
        for (BizModelFieldBean fieldBean : fieldBeans) {
            if (fieldBean.getDataType()==BizModelErDataTypeEnum.ENUMTP) {
                String fieldName=fieldBean.getNumber().toLowerCase(Locale.ROOT);
                enumBeanNumberMap.put(fieldName,fieldName);
                enumBeanNumberMap.put(fieldName+".number",fieldName);
                enumBeanNumberMap.put(fieldName+".name",fieldName);
            }
        }
        return enumBeanNumberMap;
    }

    /**
     * 根据业务模型，获取对应的过滤器列
     * @param dataEntityType 业务模型
     * @param notContainNumbers //不包含的列
     * @return
     */
    public static List<Map<String,Object>> getColumns(MainEntityType dataEntityType,List<String> notContainNumbers,List<BizModelFieldBean> fieldBeans){
        // Mutates the column maps returned by EntityTypeUtil.createFilterColumns and returns a new
        // list holding some of them in their original order. fieldBeans must be non-null because
        // it is streamed at once, and a null exclusion list counts as empty.
        if (notContainNumbers==null){
            notContainNumbers=new ArrayList<>(1);
        }
        // Only enum fields need special handling, because the platform can generate several
        // columns for one enum field and only one of them may survive.
        List<BizModelFieldBean> enumFields = fieldBeans.stream().filter(m->m.getDataType()==BizModelErDataTypeEnum.ENUMTP).collect(Collectors.toList());
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(dataEntityType);
        List<Map<String, Object>> columns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        List<Map<String, Object>> newColumns = new ArrayList<>();
        List<String> enumColumns = new ArrayList<>(1);
        Map<String, List<String>> types = getTypes();
        for (Map<String, Object> filterColumn : columns) {
            // The platform is expected to store an ArrayList of CompareTypeDto here, and each
            // column must also carry a "type" entry, because the next lines cast and call toString
            // on them without a check.
            List<CompareTypeDto> compareTypes = (ArrayList<CompareTypeDto>) filterColumn.get(COMPARE_TYPE);
            String fileName = (String) filterColumn.get(FILE_NAME);
            List<String> type = types.getOrDefault(filterColumn.get("type").toString(), null);
            // The old list is removed first, so each column ends up with exactly one narrowed
            // compare-type list under the same key.
            filterColumn.remove(COMPARE_TYPE);
            if (type == null || type.isEmpty()){
                //在emr中，过滤器字段只允许 前两种
                filterColumn.put(COMPARE_TYPE, compareTypes.subList(0, 2));
            }else {
                // Keeps the platform's order and drops ids the type does not allow. A "datetime"
                // column keeps only its BETWEEN entry, or an empty list if the platform offered
                // none.
                List<CompareTypeDto> collect = compareTypes.stream().filter(x -> type.contains(x.getId())).collect(Collectors.toList());
                filterColumn.put(COMPARE_TYPE , collect);
            }
            // Only the segment before the first dot is used, so "status.name" gives "status". A
            // name without a dot keeps an empty short number and skips the enum check below.
            String shortNumber="";
            if (fileName.contains(".")) {
                shortNumber = Arrays.stream(fileName.split("\\.")).findFirst().get();
            }
            boolean isAdd=false;
            //过滤器的shortnumber不在notContainNumbers
            if (!notContainNumbers.contains(shortNumber)) {
                // The enum match ignores case and needs a dotted column name whose first segment
                // is an enum field number.
                if (enumFields.size()>0&&StringUtils.isNotEmpty(shortNumber)) {
                    String numer=shortNumber;
                    BizModelFieldBean find = enumFields.stream().filter(m -> m.getNumber().equalsIgnoreCase(numer)).findFirst().orElse(null);
                    if (find != null) {
                        // The first column of an enum that is not its ".number" column is kept
                        // with its caption replaced by the model field name, and any later column
                        // of the same enum is dropped. Which column wins depends on the platform's
                        // column order.
                        if (enumColumns.contains(find.getNumber())){//枚举只有一个过滤字段
                            isAdd=true;
                        }else if (!fileName.equals(shortNumber+".number")) {//如果列不包含number(普通枚举类型)，直接添加，並把过滤器显示字段改为模型中的名字
                            filterColumn.put("fieldCaption",find.getNameString());
                            newColumns.add(filterColumn);
                            enumColumns.add(find.getNumber());
                            isAdd=true;
                        }else{ //如果number(搜索框)，直接添加，不改动
                            // The ".number" column of an enum is only marked as handled and is
                            // never added to newColumns, so it does not appear in the result.
                            isAdd=true;
                        }
                    }
                }
                // A column not handled as an enum is dropped if its name contains "longnumber"
                // anywhere, not only as a segment.
                if (!isAdd&&!fileName.contains("longnumber")) {
                    //排除longnumber列
                    newColumns.add(filterColumn);
                }
            }
        }

        return newColumns;
    }

    /**
     * 搜索框中要素过滤器条件 条件的转换
     * @param condition
     * @return
     */
    public static FilterCondition convertToFilterCondition(String condition){
        // A null or empty string gives a new empty FilterCondition instead of a parse. Callers
        // still null-check the result because they do not rely on what the parse returns.
        FilterCondition fc=new FilterCondition();
        if (!Strings.isNullOrEmpty(condition)) {
            fc=SerializationUtils.fromJsonString(condition, FilterCondition.class);
        }
        return fc;
    }
    /**
     * 搜索框中要素过滤器条件 条件的转换
     * @param fc
     * @return
     */
    public static String convertFilterConditionToString(FilterCondition fc){
        // Returns "" rather than JSON when fc is null or has no rows, so passing the result back
        // to convertToFilterCondition gives an empty condition.
        String result="";
        if ((fc!=null&&!CollectionUtils.isEmpty(fc.getFilterRow()))) {
            result=SerializationUtils.toJsonString(fc);
        }
        return result;
    }

    /**
     * 根据number判断列是否是包含对应fieldNumber字符
     * @param relationFiledNumbers
     * @return
     */
    public static List<Map<String,Object>> filterByRelationNumber(List<Map<String, Object>> columns,List<String> relationFiledNumbers){
        // With no relation numbers the same columns list instance is returned unfiltered, not a
        // copy.
        if (relationFiledNumbers==null||relationFiledNumbers.size()==0){
            return columns;
        }
        List<Map<String,Object>> result=new ArrayList<>(columns.size());
        for (Map<String, Object> column : columns) {
            String filedName = TypeUtils.convertToString(column.get(FILE_NAME));
            // A column is added once for each relation number it matches, so overlapping relation
            // numbers can repeat a column in the result.
            for (String relationFiledNumber : relationFiledNumbers) {
                //列名称判断以某个关联计算数据模型编码开始
                if (isRelationField(relationFiledNumber,filedName)){
                    result.add(column);
                }
            }
        }
        return result;
    }

    /**
     * 判断列名称的第一段是否为关联字段编码（或 f + 编码）
     * @param relationFiledNumber
     * @param filedName
     * @return
     */
    public static boolean isRelationField(String relationFiledNumber,String filedName){
        // An empty relation number matches nothing. filedName must be non-null because it is split
        // without a check.
        if (StringUtils.isEmpty(relationFiledNumber)){
            return false;
        }
        // The first name segment may be the relation number or "f" followed by it, ignoring case.
        // With relation Cust, "cust.name" and "FCust.number" match but "customer.name" does not.
        String fRelationFiledNumber = "f" + relationFiledNumber;
        // A name made only of dots splits to an empty array, which is why the length is checked
        // before split[0] is read.
        String[] split = filedName.split("\\.");
        if (split.length>0&&(relationFiledNumber.equalsIgnoreCase(split[0])||fRelationFiledNumber.equalsIgnoreCase(split[0]))){
            return true;
        }
        return false;
    }

    /**
     * Returns null when either id is invalid, when the name or its first segment is empty, or when
     * no relation field matches. It uses the same rule as isRelationField, the first segment equal
     * to the number or to "f" plus the number ignoring case, and the first field in list order
     * wins.
     */
    public static BizModelFieldBean findRelationField(Long modelId, Long bizModelId,String fcFieldNumber){
        BizModelFieldBean find=null;
        if (!LongUtil.isvalidLong(modelId)){
            return find;
        }
        if (!LongUtil.isvalidLong(bizModelId)){
            return find;
        }
        if (StringUtils.isEmpty(fcFieldNumber)){
            return find;
        }
        String fieldNumber="";
        String[] split = fcFieldNumber.split("\\.");
        if (split.length>0){
            fieldNumber=split[0];
        }
        if ( StringUtils.isEmpty(fieldNumber)){
            return find;
        }
        List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);
        if (fieldBeans==null||fieldBeans.size()==0){
            return find;
        }
        String realFieldNumber=fieldNumber;
        find=fieldBeans.stream().filter(m->m.getNumber().equalsIgnoreCase(realFieldNumber)||("f"+m.getNumber()).equalsIgnoreCase(realFieldNumber)).findFirst().orElse(null);
        return find;
    }

    /**
     * Filters fc in place and returns the same instance. A row survives only if its field name
     * exactly equals, case included, the field name of some column. Null columns or fc, and a
     * condition with no rows, are returned unchanged.
     */
    public static FilterCondition filterFCByColumns(List<Map<String, Object>> columns,FilterCondition fc){
        if (columns==null||fc==null){
            return fc;
        }
        if (fc.getFilterRow()==null||fc.getFilterRow().size()==0){
            return fc;
        }
        // Columns with no field name are left out of the lookup and so cannot keep any row.
        List<String> columnNumbers=new ArrayList<>(columns.size());
        for (Map<String, Object> column : columns) {
            String filedName = TypeUtils.convertToString(column.get(FILE_NAME));
            if (StringUtils.isNotEmpty(filedName)) {
                columnNumbers.add(filedName);
            }
        }
        List<SimpleFilterRow> newFilterRows=new ArrayList<>(fc.getFilterRow().size());
        for (SimpleFilterRow simpleFilterRow : fc.getFilterRow()) {
            //只保留过滤列中存在的条件
            if (columnNumbers.contains(simpleFilterRow.getFieldName())){
                newFilterRows.add(simpleFilterRow);
            }
        }
        // Replaces the row list with a new one instead of removing from the old one, so the
        // previous list object is not altered.
        fc.setFilterRow(newFilterRows);
        return fc;
    }
    /**
     * 根据QFilter 筛选FilterCondition
     * 只考虑 qfilter值等于 and的情况
     *
     * @param fieldBeans
     * @param columns
     * @param fc
     * @param qFilterStr
     * @return
     */
    public static FilterCondition filterFCByQFilter(List<BizModelFieldBean> fieldBeans, List<Map<String, Object>> columns,FilterCondition fc,String qFilterStr){
        // Appends the rows it builds to fc's existing rows without checking for duplicates and
        // returns the same instance. Null columns or fc, or an empty qFilterStr, return fc
        // unchanged.
        if (columns==null||fc==null){
            return fc;
        }
        if (StringUtils.isEmpty(qFilterStr)){
            return fc;
        }
        if (fc.getFilterRow()==null){
            // Gives fc a row list when it has none, because the loop below adds to it directly.
            fc.setFilterRow(new ArrayList<>(1));
        }
        // Only non-empty column names are collected. A clause can only produce a row when its
        // property, lowercased, or that name plus ".name" is one of them.
        Set<String> fieldColumns=new HashSet<>(columns.size());
        for (Map<String, Object> column : columns) {
            String field= column.get(FILE_NAME)==null?"":column.get(FILE_NAME).toString();
            if (StringUtils.isNotEmpty(field)){
                fieldColumns.add(field);
            }
        }
        QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
        log.info("emr filterFCByQFilter qFilter:"+qFilter);
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        // Only nests flagged AND are translated. OR nests are skipped entirely, so the rows can
        // describe less than the QFilter does.
        List<QFilter.QFilterNest> andNests=nests.stream().filter(nest -> nest.isAnd()).collect(Collectors.toList());
        for (QFilter.QFilterNest qFilterNest : andNests) {
            SimpleFilterRow filterRow=null;
            if (qFilterNest.getFilter()==null){
                continue;
            }
            Object val = qFilterNest.getFilter().getValue();
            String property=qFilterNest.getFilter().getProperty();
            //compare=
            String cp = qFilterNest.getFilter().getCP();
            // A clause without a value or property cannot become a row, so it is skipped and the
            // rest still run.
            if (val==null||StringUtils.isEmpty(property)){
                continue;
            }
            // item1 is the matched model field and item2 the column name the row must use. Null
            // means no column, no field, or a metric field.
            Tuple<BizModelFieldBean,String> findResult = filterFCByQFilterGetField(fieldBeans, fieldColumns, property);
            if (findResult==null||findResult.item1==null){
                continue;
            }
            BizModelFieldBean fieldBean =findResult.item1;
            String fiterGridColumnName = findResult.item2;
            //成员动态类型暂时没有支持
            if (fieldBean.getDimensionBean()!=null){
                continue;
            }
            // DATETIME becomes one BETWEEN row with begin and end bounds, ENUMTP becomes a row of
            // enum display names, and every other type passes the raw value through.
            if (fieldBean.getDataType()==BizModelErDataTypeEnum.DATETIME){
                //日期类型 拆分成 下边界 上边界
                //=/in
                filterRow= filterFCByQFilterForDateTime(fiterGridColumnName,val,cp);
            }else if (fieldBean.getDataType()==BizModelErDataTypeEnum.ENUMTP){
                filterRow= filterFCByQFilterForEnum(fieldBean, fiterGridColumnName, val, cp);
            }else{
                //文本类型 = in /> >= < <= !=
                filterRow= filterFCByQFilterForText(fiterGridColumnName, val, cp);
            }
            // A builder returns null when the operator is not supported or no usable value
            // remains, and the clause is then dropped.
            if (filterRow==null){
                continue;
            }
            fc.getFilterRow().add(filterRow);
        }
        return fc;
    }

    /**
     * 根据shortnumber获取对应的字段信息
     * @param fieldBeans
     * @param fieldColumns
     * @param property
     * @return 要素字段信息，fieldColumns的名称
     */
    protected static Tuple<BizModelFieldBean,String> filterFCByQFilterGetField(List<BizModelFieldBean> fieldBeans, Set<String> fieldColumns, String property) {
        // The property is lowercased with the ENGLISH locale before lookup, so column names must
        // be lowercase to match. The exact name is tried first, then the name plus ".name". For
        // property "Customer" with only a "customer.name" column, the column is "customer.name"
        // and the field is looked up as "customer".
        property=property.toLowerCase(Locale.ENGLISH);
        String realName="";
        //元字段编码不可能带 .name
        String fiterGridColumnName="";
        if (fieldColumns.contains(property)){
            realName=property;
            fiterGridColumnName=property;
        }else if (fieldColumns.contains(property+".name")){
            realName=property;
            fiterGridColumnName=property+".name";
        }
        if (StringUtils.isEmpty(realName)){
            return null;
        }
        String findName=realName;
        // The field number is compared ignoring case and the first field in list order wins.
        BizModelFieldBean fieldBean = fieldBeans.stream().filter(m -> m.getNumber().equalsIgnoreCase(findName)).findFirst().orElse(null);
        if (fieldBean==null){
            return null;
        }
        //度量字段不支持
        if (fieldBean.isMetric()){
            return null;
        }
        return new Tuple(fieldBean, fiterGridColumnName);
    }
    /**
     * 枚举类型 根据qfilter值，获取传递到emr过滤器的值结构
     * @param fieldBean
     * @param fiterGridColumnName
     * @param val
     * @param cp
     * @return
     */
    protected static SimpleFilterRow filterFCByQFilterForEnum(BizModelFieldBean fieldBean, String fiterGridColumnName, Object val,String cp) {
        // Turns the clause values into strings, resolves them to enum value beans, and stores
        // their display names, not the raw values, as row values. For = and != only the first
        // resolved bean is used. For in and not in every resolved bean is used. Any other
        // operator, or no resolved bean, gives null.
        SimpleFilterRow filterRow=null;
        if ("=".equalsIgnoreCase(cp)){
            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, stringToList(val));
            if (valueBeans.size()>0){
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(valueBeans.get(0).getNameString());
                List<FilterValue> valueList=new ArrayList<>(1);
                valueList.add(filterValue);
                // Brackets are empty and the same fixed logic value is used for every row built in
                // this class.
                filterRow=new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), fiterGridColumnName, "", "0", valueList);
            }
        }else if ("!=".equalsIgnoreCase(cp)){

            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, stringToList(val));
            if (valueBeans.size()>0){
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(valueBeans.get(0).getNameString());
                List<FilterValue> valueList=new ArrayList<>(1);
                valueList.add(filterValue);
                filterRow=new SimpleFilterRow("", CompareTypeEnum.NOTEQUAL.getId(), fiterGridColumnName, "", "0", valueList);
            }
        }else if ("in".equalsIgnoreCase(cp)){
            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, stringToList(val));
            List<FilterValue> valueList=new ArrayList<>(valueBeans.size());
            for (EnumValueBean valueBean : valueBeans) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(valueBean.getNameString());
                valueList.add(filterValue);
            }
            if (valueList.size()>0){
                filterRow=new SimpleFilterRow("",CompareTypeEnum.IN.getId(), fiterGridColumnName, "", "0", valueList);
            }
        }else if ("not in".equalsIgnoreCase(cp)){
            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, stringToList(val));
            List<FilterValue> valueList=new ArrayList<>(valueBeans.size());
            for (EnumValueBean valueBean : valueBeans) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(valueBean.getNameString());
                valueList.add(filterValue);
            }
            if (valueList.size()>0){
                filterRow=new SimpleFilterRow("",CompareTypeEnum.NOTIN.getId(), fiterGridColumnName, "", "0", valueList);
            }
        }
        return filterRow;
    }
    /**
     * For =, != and the four ordering operators, val goes into the row unchanged, even if it is an
     * array or list. For in and not in, val is split into strings and empty entries are dropped,
     * so a String array a, "", b gives values a and b. An unknown operator, or in or not in with
     * no non-empty entry, gives null.
     */
    protected static SimpleFilterRow filterFCByQFilterForText(String fiterGridColumnName, Object val,String cp) {
        SimpleFilterRow filterRow=null;
        if ("=".equalsIgnoreCase(cp)){
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(val);
            List<FilterValue> valueList=new ArrayList<>(1);
            valueList.add(filterValue);
            filterRow=new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), fiterGridColumnName, "", "0", valueList);
        }else if ("in".equalsIgnoreCase(cp)){
            List<String> valueBeans = stringToList(val);
            List<FilterValue> valueList=new ArrayList<>(valueBeans.size());
            for (String valueBean : valueBeans) {
                if (StringUtils.isEmpty(valueBean)){
                    continue;
                }
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(valueBean);
                valueList.add(filterValue);
            }
            if (valueList.size()>0){
                filterRow=new SimpleFilterRow("",CompareTypeEnum.IN.getId(), fiterGridColumnName, "", "0", valueList);
            }
        }else if ("not in".equalsIgnoreCase(cp)){
            List<String> valueBeans = stringToList(val);
            List<FilterValue> valueList=new ArrayList<>(valueBeans.size());
            for (String valueBean : valueBeans) {
                if (StringUtils.isEmpty(valueBean)){
                    continue;
                }
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(valueBean);
                valueList.add(filterValue);
            }
            if (valueList.size()>0){
                filterRow=new SimpleFilterRow("",CompareTypeEnum.NOTIN.getId(), fiterGridColumnName, "", "0", valueList);
            }
        }else if (">".equalsIgnoreCase(cp)||">=".equalsIgnoreCase(cp)||"<".equalsIgnoreCase(cp)||"<=".equalsIgnoreCase(cp)){
            // The outer condition already ensures one of the four operators, so this starting
            // value is always overwritten by a branch below.
            CompareTypeEnum compareTypeEnum=CompareTypeEnum.GREATER;
            if (">".equalsIgnoreCase(cp)){
                compareTypeEnum=CompareTypeEnum.GREATER;
            }else if (">=".equalsIgnoreCase(cp)){
                compareTypeEnum=CompareTypeEnum.GREATEROREQUAL;
            }else if ("<".equalsIgnoreCase(cp)){
                compareTypeEnum=CompareTypeEnum.LESS;
            }else if ("<=".equalsIgnoreCase(cp)){
                compareTypeEnum=CompareTypeEnum.LESSOREQUAL;
            }
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(val);
            List<FilterValue> valueList=new ArrayList<>(1);
            valueList.add(filterValue);
            filterRow=new SimpleFilterRow("", compareTypeEnum.getId(), fiterGridColumnName, "", "0", valueList);
        }else if ("!=".equalsIgnoreCase(cp)){
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(val);
            List<FilterValue> valueList=new ArrayList<>(1);
            valueList.add(filterValue);
            filterRow=new SimpleFilterRow("", CompareTypeEnum.NOTEQUAL.getId(), fiterGridColumnName, "", "0", valueList);
        }
        return filterRow;
    }
    /**
     * A String array is copied into a list and each List element becomes its toString. Any other
     * value, including a single String, is handed to TypeUtils.stringToList with a comma
     * separator.
     */
    protected static List<String> stringToList(Object val){
        List<String> valueBeans = new ArrayList<>(1);
        if (val instanceof String[]){
            valueBeans=Arrays.stream((String[])val).collect(Collectors.toList());
        }else if (val instanceof List){
            valueBeans=((List<?>) val).stream().map(Object::toString).collect(Collectors.toList());
        }else{
            valueBeans= TypeUtils.stringToList(val,",");
        }
        return valueBeans;
    }
    /**
     * AnalysisDateUtil.getDateByVal turns the value into a begin and end string, which become the
     * two values of a BETWEEN row. Operators other than = and in keep the tuple computed from the
     * raw value.
     */
    protected static SimpleFilterRow filterFCByQFilterForDateTime(String fiterGridColumnName, Object val,String cp) {
        SimpleFilterRow filterRow=null;
        Tuple<String,String> tuple= AnalysisDateUtil.getDateByVal(val);
        if ("=".equalsIgnoreCase(cp)){//datetime="2022-06-14"
            tuple= AnalysisDateUtil.getDateByVal(val);
        }else if ("in".equalsIgnoreCase(cp)){//datetime="2022-06-14"
            List<Object> valueBeans=new ArrayList<>(1);
            if (val instanceof String[]){
                valueBeans=Arrays.stream((String[])val).collect(Collectors.toList());
            }else if (val instanceof List){
                valueBeans=((List<?>) val).stream().map(Object::toString).collect(Collectors.toList());
            }
            // For in, only a single-element array or list replaces the tuple with one computed
            // from that element. Any other in value keeps the tuple computed from the whole value.
            if (valueBeans.size()==1) {
                tuple = AnalysisDateUtil.getDateByVal(valueBeans.get(0));
            }
        }
        // If either bound is missing, the clause gives no row.
        if (tuple==null||StringUtils.isEmpty(tuple.item1)||StringUtils.isEmpty(tuple.item2)){
            return filterRow;
        }
        String begin=tuple.item1;
        String end=tuple.item2;
        FilterValue beginFilterValue = new FilterValue();
        beginFilterValue.setValue(begin);
        FilterValue endFilterValue = new FilterValue();
        endFilterValue.setValue(end);
        List<FilterValue> valueList=new ArrayList<>(1);
        valueList.add(beginFilterValue);
        valueList.add(endFilterValue);
        filterRow=new SimpleFilterRow("", CompareTypeEnum.BETWEEN.getId(), fiterGridColumnName, "", "0", valueList);
        return filterRow;
    }

    /**
     * 功能摘要：根据数据模型id获取entityFormId
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static String getEntityFormId(Long modelId, Long bizModelId, boolean showKDBizException) {

        // Resolves the form id through the model cache and then the business model inside it. When
        // either is missing it throws a localized KDBizException if showKDBizException is set, and
        // otherwise returns "". Only when the flag is set is the form id also checked against
        // stored metadata, so with the flag unset the returned id is not checked.
        String entityFormId = "";
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);

        if (epbsModelCache == null) {
            if(showKDBizException){
                throw new KDBizException(ResManager.loadKDString("未生成元数据，请到模型中查看。", "EmrDataQueryFilterColumnsHelper_0", "epm-emr-business", new Object[0]));
            }
            return entityFormId;
        }
        BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
        if (bizModelById == null) {
            if(showKDBizException){
                throw new KDBizException(ResManager.loadKDString("未生成元数据，请到模型中查看。", "EmrDataQueryFilterColumnsHelper_0", "epm-emr-business", new Object[0]));
            }
            return entityFormId;
        }
        entityFormId = bizModelById.getDynFormId();
        if(showKDBizException) {
            existMetadataDao(bizModelById);
        }
        return entityFormId;
    }
    /**
     * Looks up the form id as Form metadata first and falls back to Entity metadata. An empty id,
     * neither lookup finding it, or any exception from the lookups, which is logged, counts as
     * missing. A missing id throws a localized KDBizException naming the model, so a normal return
     * always gives true.
     */
    protected static boolean existMetadataDao(BizModelBean bizModelById){
        boolean isExist=true;
        String entityFormId = bizModelById.getDynFormId();
        if (StringUtils.isEmpty(entityFormId)){
            isExist=false;
        }
        if (isExist) {
            try{
                String result = MetadataDao.getIdByNumber(entityFormId, MetaCategory.Form);
                if (StringUtils.isEmpty(result)){
                    result= MetadataDao.getIdByNumber(entityFormId, MetaCategory.Entity);
                    if (StringUtils.isEmpty(result)){
                        isExist=false;
                    }
                }
            }catch (Exception ex){
                log.error("existMetadataDao fail",ex);
                isExist=false;
            }
        }
        if (!isExist) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%1$s“，未生成元数据，请到模型中重新保存并启用。","EmrDataQueryFilterColumnsHelper_1", "epm-emr-business", new Object[0]),bizModelById.getNameString()));
        }
        return isExist;
    }

    /**
     * Wraps the condition JSON as the only single result of a DataRuleResult with dimension
     * control switched off, which is the input shape PermCommonUtil.convertDataRuleResultToQFilter
     * expects.
     */
    private static DataRuleResult createDataRuleResult(String ruleStr) {
        DataRuleResult dataRuleResult=new DataRuleResult();
        dataRuleResult.setNeedDimCtrl(false);
        DataRuleSingleResult drsr = new DataRuleSingleResult();
        drsr.setFilterJson(ruleStr);
        dataRuleResult.getSingleResultList().add(drsr);
        return dataRuleResult;
    }

    /**
     * 将过滤条件转换为数据模型上的有效QFilter
     * @param modelId
     * @param bizModelId
     * @param condition
     * @return
     */
    public static QFilter getQFilter(Long modelId,Long bizModelId, String condition){
        //通过modelId,bizModelId获取元数据id
        String entityFormId = getEntityFormId(modelId, bizModelId,false);
        // getEntityFormId is called with exceptions off, so a model without a resolvable form id
        // gives null here instead of an error. The condition is converted for the current user
        // under "emr" against that form, and the result is then passed with the business model
        // through FilterGridQFilterHelper.getVaildQFilter.
        if (StringUtils.isEmpty(entityFormId)){
            return null;
        }

        String ruleStr="";
        if (!StringUtils.isEmpty(condition)){
            ruleStr = condition;
        }
        DataRuleResult dataRuleResult = createDataRuleResult(ruleStr);

        QFilter qfilter = PermCommonUtil.convertDataRuleResultToQFilter(dataRuleResult, RequestContext.get().getCurrUserId(), "emr", entityFormId);
        BizModelBean bizModelBean = AdanalyticsModelHelper.getBizModel(modelId, bizModelId);
        QFilter filter = FilterGridQFilterHelper.getVaildQFilter(bizModelBean,qfilter);
        return filter;
    }

    /**
     * 获取关联字段对应过滤条件的显示文本
     * @param modelId
     * @param bizModelId
     * @param relationId
     * @param contidionStr
     * @return
     */
    public static String getFilterConditionDisplayText(Long modelId,Long bizModelId,Long relationId, String contidionStr){
        // This overload takes relationId third. It renders only the rows whose first name segment
        // is the relation field's number, or "f" plus it, ignoring case. It returns "" when the
        // field is not found, the condition is empty, or no row remains.
        BizModelFieldBean bizModelFieldBean = AdanalyticsModelHelper.getRelationFiled(modelId, bizModelId, relationId);
        if (bizModelFieldBean==null||StringUtils.isEmpty(contidionStr)){
            return "";
        }
        FilterCondition fc = convertToFilterCondition(contidionStr);
        if (fc==null){
            fc=new FilterCondition();
        }
        if (fc.getFilterRow()==null||fc.getFilterRow().size()==0){
            return "";
        }
        List<SimpleFilterRow> findRows = fc.getFilterRow().stream().filter(m-> isRelationField(bizModelFieldBean.getNumber(),m.getFieldName())).collect(Collectors.toList());
        return getFilterConditionString(findRows);
    }
    /**
     * This overload takes relationId last and validates all three ids. It builds the text for
     * every relation field of the model and returns the entry for relationId, or "" when there is
     * none.
     */
    public static String getFilterConditionDisplayText(Long modelId,Long bizModelId, String contidionStr,Long relationId){
        if (!LongUtil.isvalidLong(modelId)||!LongUtil.isvalidLong(bizModelId)||!LongUtil.isvalidLong(relationId)||StringUtils.isEmpty(contidionStr)){
            return "";
        }
        Map<Long, String> fieldConditionMap = getFilterConditionDisplayText(modelId, bizModelId, contidionStr);
        return fieldConditionMap.get(relationId)==null?"":fieldConditionMap.get(relationId);
    }
    /**
     * Invalid ids or an empty condition give an empty map. Otherwise every relation field of the
     * model is loaded and rendered.
     */
    public static Map<Long, String> getFilterConditionDisplayText(Long modelId,Long bizModelId, String contidionStr){
        Map<Long, String> fieldConditionMap=new HashMap<>(1);
        if (!LongUtil.isvalidLong(modelId)||!LongUtil.isvalidLong(bizModelId)||StringUtils.isEmpty(contidionStr)){
            return fieldConditionMap;
        }
        List<BizModelFieldBean> allBeans = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);
        return getFilterConditionDisplayText(allBeans,contidionStr);
    }
    /**
     * Puts one entry for each field id, even when no row matches, in which case the value is "". A
     * row whose name matches several fields appears under each of them, and a repeated id keeps
     * the text of its last field.
     */
    public static Map<Long, String> getFilterConditionDisplayText(List<BizModelFieldBean> bizModelFieldBeans, String contidionStr){
        Map<Long, String> fieldConditionMap=new HashMap<>(bizModelFieldBeans==null?1:bizModelFieldBeans.size());

        if (bizModelFieldBeans==null||bizModelFieldBeans.size()==0||StringUtils.isEmpty(contidionStr)){
            return fieldConditionMap;
        }
        FilterCondition fc = convertToFilterCondition(contidionStr);
        if (fc==null){
            fc=new FilterCondition();
        }
        if (fc.getFilterRow()==null||fc.getFilterRow().size()==0){
            return fieldConditionMap;
        }
        for (BizModelFieldBean bizModelFieldBean : bizModelFieldBeans) {
            List<SimpleFilterRow> findRows = fc.getFilterRow().stream().filter(m-> isRelationField(bizModelFieldBean.getNumber(),m.getFieldName())).collect(Collectors.toList());
            fieldConditionMap.put(bizModelFieldBean.getId(),getFilterConditionString(findRows));
        }
        return fieldConditionMap;
    }
    /**
     * Renders each row as the localized word for its compare type followed directly by its value,
     * without the field name. Rows are joined by a localized "and" whatever their own logic value
     * is. A missing first value renders as the localized word for empty, and an unknown compare
     * type renders a localized placeholder. For rows EQUAL A and IN x, y, the result is the equal
     * word, A, the and word, then the in pattern filled with x,y.
     */
    private static String getFilterConditionString(List<SimpleFilterRow> filterRow){
        StringBuilder sb=new StringBuilder();
        for (SimpleFilterRow simpleFilterRow : filterRow){
            if (sb.length()>0){
                sb.append(" ");
                sb.append(ResManager.loadKDString("并且","FilterGridHelper_1", "epm-emr-business", new Object[0]));
                sb.append(" ");
            }

            if (EmrFilterColumnEnum.EQUAL.getIndex().equals(simpleFilterRow.getCompareType())) {
                sb.append(ResManager.loadKDString("等于", "FilterGridHelper_4", "epm-emr-business", new Object[0]));
                if (simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0 || simpleFilterRow.getValue().get(0).getValue() == null) {
                    sb.append(ResManager.loadKDString("空","FilterGridHelper_3", "epm-emr-business", new Object[0]));
                }else{
                    sb.append(simpleFilterRow.getValue().get(0).getValue().toString());
                }
            }else if (EmrFilterColumnEnum.UN_EQUAL.getIndex().equals(simpleFilterRow.getCompareType())){
                sb.append(ResManager.loadKDString("不等于", "FilterGridHelper_5", "epm-emr-business", new Object[0]));
                if (simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0 || simpleFilterRow.getValue().get(0).getValue() == null) {
                    sb.append(ResManager.loadKDString("空","FilterGridHelper_3", "epm-emr-business", new Object[0]));
                }else{
                    sb.append(simpleFilterRow.getValue().get(0).getValue().toString());
                }
            }else if (EmrFilterColumnEnum.GREATER.getIndex().equals(simpleFilterRow.getCompareType())){
                sb.append(ResManager.loadKDString("大于", "FilterGridHelper_6", "epm-emr-business", new Object[0]));
                if (simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0 || simpleFilterRow.getValue().get(0).getValue() == null) {
                    sb.append(ResManager.loadKDString("空","FilterGridHelper_3", "epm-emr-business", new Object[0]));
                }else{
                    sb.append(simpleFilterRow.getValue().get(0).getValue().toString());
                }
            }else if (EmrFilterColumnEnum.SMALLER.getIndex().equals(simpleFilterRow.getCompareType())){
                sb.append(ResManager.loadKDString("小于", "FilterGridHelper_7", "epm-emr-business", new Object[0]));
                if (simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0 || simpleFilterRow.getValue().get(0).getValue() == null) {
                    sb.append(ResManager.loadKDString("空","FilterGridHelper_3", "epm-emr-business", new Object[0]));
                }else{
                    sb.append(simpleFilterRow.getValue().get(0).getValue().toString());
                }
            }else if (EmrFilterColumnEnum.GREATEREQUAL.getIndex().equals(simpleFilterRow.getCompareType())){
                sb.append(ResManager.loadKDString("大于等于", "FilterGridHelper_11", "epm-emr-business", new Object[0]));
                if (simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0 || simpleFilterRow.getValue().get(0).getValue() == null) {
                    sb.append(ResManager.loadKDString("空","FilterGridHelper_3", "epm-emr-business", new Object[0]));
                }else{
                    sb.append(simpleFilterRow.getValue().get(0).getValue().toString());
                }
            }else if (EmrFilterColumnEnum.SMALLEREQUAL.getIndex().equals(simpleFilterRow.getCompareType())){
                sb.append(ResManager.loadKDString("小于等于", "FilterGridHelper_12", "epm-emr-business", new Object[0]));
                if (simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0 || simpleFilterRow.getValue().get(0).getValue() == null) {
                    sb.append(ResManager.loadKDString("空","FilterGridHelper_3", "epm-emr-business", new Object[0]));
                }else{
                    sb.append(simpleFilterRow.getValue().get(0).getValue().toString());
                }
            }else if (EmrFilterColumnEnum.BETWEEN.getIndex().equals(simpleFilterRow.getCompareType())){
                String begin="";
                String end="";
                // BETWEEN needs at least two values with a non-null first value, and otherwise
                // both bounds render as empty strings inside the range pattern.
                if (!(simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 1 || simpleFilterRow.getValue().get(0).getValue() == null)) {
                    begin=simpleFilterRow.getValue().get(0).getValue().toString();
                    end=simpleFilterRow.getValue().get(1).getValue().toString();
                }
                sb.append(String.format(ResManager.loadKDString("从%1$s到%2$s","FilterGridHelper_8", "epm-emr-business", new Object[0]),begin,end));
            }else if (EmrFilterColumnEnum.IN.getIndex().equals(simpleFilterRow.getCompareType())){
                String valStr="";
                if (!(simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0)) {
                    List<String> vals=new ArrayList<>();
                    // Null values are skipped, so the IN and NOT IN text joins only the non-null
                    // values with commas.
                    for (FilterValue filterValue : simpleFilterRow.getValue()) {
                        if (filterValue.getValue() != null) {
                            vals.add(filterValue.getValue().toString());
                        }
                    }
                    valStr=String.join(",",vals);
                }
                sb.append(String.format(ResManager.loadKDString("在%1$s中","FilterGridHelper_9", "epm-emr-business", new Object[0]),valStr));
            }else if (EmrFilterColumnEnum.NOT_IN.getIndex().equals(simpleFilterRow.getCompareType())){
                String valStr="";
                if (!(simpleFilterRow.getValue() == null || simpleFilterRow.getValue().size() <= 0)) {
                    List<String> vals=new ArrayList<>();
                    for (FilterValue filterValue : simpleFilterRow.getValue()) {
                        if (filterValue.getValue() != null) {
                            vals.add(filterValue.getValue().toString());
                        }
                    }
                    valStr=String.join(",",vals);
                }

                sb.append(String.format(ResManager.loadKDString("不在%1$s中","FilterGridHelper_10", "epm-emr-business", new Object[0]),valStr));
            } else {
                sb.append(ResManager.loadKDString("未解析显示文本的条件","FilterGridHelper_2", "epm-emr-business", new Object[0]));
            }
        }
        return sb.toString();
    }

    /**
     * The caller supplies how to display field names and compare types. compareType2Name must
     * contain every row's compare type and every row value must be non-null, because both are
     * dereferenced without checks. Each row is preceded by a space, so a non-empty result begins
     * with one.
     */
    public static String getFieldFilterConditionString(List<SimpleFilterRow> filterRow, Function<String, String> fieldName2DisplayName,Map<String,LocaleString> compareType2Name) {
        StringBuilder sb=new StringBuilder();
        for (SimpleFilterRow simpleFilterRow : filterRow){
            if (sb.length()>0){
                sb.append(" ");
                // The logic word is written only between rows, so the first row's logic is never
                // shown. A logic value that is neither AND nor OR adds nothing beyond the spaces.
                if (LogicOperate.AND.getValue()== NumberUtil.toInt(simpleFilterRow.getLogic())){
                    sb.append(LogicOperate.AND.getName());
                }else if (LogicOperate.OR.getValue()== NumberUtil.toInt(simpleFilterRow.getLogic())){
                    sb.append(LogicOperate.OR.getName());
                }
            }
            sb.append(" ");
            sb.append(simpleFilterRow.getLeftBracket())
                    .append(fieldName2DisplayName.apply(simpleFilterRow.getFieldName()))
                    .append(" ")
                    .append(compareType2Name.get(simpleFilterRow.getCompareType()).getLocaleValue())
                    .append(" ")
                    .append(simpleFilterRow.getValue().stream().map(filterValue ->filterValue.getValue().toString() ).collect(Collectors.joining(",")))
                    .append(simpleFilterRow.getRightBracket());
        }
        return sb.toString();
    }

}
