/*
 * Static helpers for rule processing: joining two DataSets on key-field mappings, converting raw
 * values to dates, turning rows into name-keyed maps, normalizing values by field type, supplying
 * per-type defaults, rendering values as display text and describing filter conditions. Display
 * text flows formatValue, then convertDate for date types, then convertValue2String, and
 * getShowValue builds on formatValue. Every method is static and no state is kept between calls.
 */
package kd.epm.emr.business.rules.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class RuleUtil {

    /**
     * Joins the two names with a dot, e.g. ("entry", "amount") gives "entry.amount".
     */
    public static String getFieldOfEntry(String entryName, String field) {
        return entryName + "." + field;
    }

    /**
     * 内连接
     */
    public static DataSet innerJoin(DataSet leftDataSet, DataSet rightDataSet,
    		Map<String, String> leftField2RightField, String[] leftFields, String[] rightFields) {
        // Delegates to Join with JoinType.INNER, so both inputs are closed once the result is
        // built.
        return Join(leftDataSet, rightDataSet,leftField2RightField, JoinType.INNER, leftFields, rightFields);
    }

    /**
     * Same as innerJoin, but one left key field may be matched against several right fields.
     */
    public static DataSet innerJoin1(DataSet leftDataSet, DataSet rightDataSet,
    		Map<String, List<String>> leftField2RightField, String[] leftFields, String[] rightFields) {
        return Join1(leftDataSet, rightDataSet,leftField2RightField, JoinType.INNER, leftFields, rightFields);
    }
    
    public static DataSet Join(DataSet leftDataSet, DataSet rightDataSet,
                               Map<String, String> leftField2RightField, JoinType joinType,
                               String[] leftFields, String[] rightFields) {
        // Null checks come before the try, so a null input throws without closing the other input.
        Objects.requireNonNull(leftDataSet, "leftDataSet cannot be null!");
        Objects.requireNonNull(rightDataSet, "rightDataSet cannot be null!");
        try {
        	JoinDataSet join = leftDataSet.join(rightDataSet, joinType);
            // Each map entry adds one join.on(left, right) key pair. A null map throws inside the
            // try, and the inputs are still closed.
            leftField2RightField.forEach(join::on);
            // The select call is skipped unless both field arrays are non-null.
            if (leftFields != null && rightFields != null) {
                join.select(leftFields, rightFields);
            }
            return join.finish();
        } finally {
            leftDataSet.close();
            rightDataSet.close();
        }
    }
    
    public static DataSet Join1(DataSet leftDataSet, DataSet rightDataSet,
    		Map<String, List<String>> leftField2RightField, JoinType joinType,
    		String[] leftFields, String[] rightFields) {
    	Objects.requireNonNull(leftDataSet, "leftDataSet cannot be null!");
    	Objects.requireNonNull(rightDataSet, "rightDataSet cannot be null!");
    	try {
    		JoinDataSet join = leftDataSet.join(rightDataSet, joinType);
    		// For a key "a" mapped to ["x", "y"], both on("a", "x") and on("a", "y") are added.
    		leftField2RightField.forEach((leftField, rightField) -> {
    			rightField.forEach(s -> join.on(leftField, s));
    		});
    		if (leftFields != null && rightFields != null) {
    			join.select(leftFields, rightFields);
    		}
    		return join.finish();
    	} finally {
    		leftDataSet.close();
    		rightDataSet.close();
    	}
    }

    /**
     * 转换日期类型数据，兼容时间戳格式数据
     */
    public static Date convertDate(Object value){
        try{
            // A Date is returned as is, a String is parsed by OlapDateUtils and a Long is read as
            // epoch milliseconds. Any other type, including null, gives null.
            if(value instanceof Date)
                return (Date)value;
            if(value instanceof String)
                return OlapDateUtils.getDate(value);
            if(value instanceof Long)
                return new Date((Long)value);
            return null;
        }catch(Exception e){
            // If parsing throws, the text is retried in Date.toString() form: weekday, month, day,
            // time, zone and year in US locale.
            try {
                DateTimeFormatter JAVA_DATE_FORMAT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(value.toString(), JAVA_DATE_FORMAT);
                // The parsed wall-clock time is kept, the zone from the text is dropped, and the
                // time is read again in the system default zone. Any failure here gives null.
                return Date.from(LocalDateTime.from(zonedDateTime).atZone(ZoneId.systemDefault()).toInstant());
            }catch(Exception e1){
                return null;
            }
        }
    }

    public static Map<String, Object> getRowMap(Object[] row, RowMeta rowMeta){
        // Values are paired by position with rowMeta field names, so the row must have at least as
        // many entries as fields. A repeated name keeps the later value.
        Field[] fields = rowMeta.getFields();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(fields.length);
        for(int i=0;i<fields.length;i++){
            map.put(fields[i].getName(), row[i]);
        }
        return map;
    }

    /*
     * 根据字段的数据类型,格式化值
     */
    public static Object formatValueByDataType(DataType dataType,Object originalValue) {
    	Object value = originalValue;
    	// A null value, or one whose D.s text is exactly "NULL", becomes null.
    	if(value!=null && !"NULL".equals(D.s(value))){
    		if(dataType.equals(DataType.DateType)){
    			if(value instanceof java.util.Date){
    				return value;
    			} else {
    				String sData = D.s(value);
    				if(null == sData){
    					value=null;
    				}else{
    					java.util.Date date;
						// The pattern is 21 characters and its two quotes are subtracted, so only
						// 19-character strings containing "T" go to DataSetRowUtil.toDate. All
						// other strings go to D.toDate.
						if (sData.length() == "yyyy-MM-dd'T'HH-mm-ss".length() - 2 && sData.contains("T")) {
							date = DataSetRowUtil.toDate(sData);
						} else {
							date = D.toDate(sData);
						}
    					// When parsing gives null, the original string is kept unchanged.
    					if(null != date){
    						value=date;
    					}
    				}
    			}
        	}
    		// Only BigDecimal-typed fields are converted here. Other non-date types pass through
    		// unchanged.
    		if(dataType.equals(DataType.BigDecimalType)){
        		value = DataType.convertValue(dataType, value);
        	}
    	}else{
    		value=null;
    	}
    	return value;
    }

    public static void fillDefaultValue(Field field, Object[] values,int index) {
        // Writes the type's default into values[index], so the index must lie within the array.
        values[index] = getDefaultValue(field,null);
    }

    public static Object getDefaultValue(Field field,Object value) {
        // A non-null value is returned unchanged. BigDecimal, Long and Integer are tested before
        // the general Number check so each gets its own default, and other numeric types get the
        // DECIMAL default. Unmatched types stay null.
        if(value == null){
            if(BigDecimal.class == field.getDataType().getJavaType()){
                value = DbFieldDateTypeEnum.BIGDECIMAL.getDefValue();
            }else if(Long.class == field.getDataType().getJavaType()) {
                value = DbFieldDateTypeEnum.LONG.getDefValue();
            }else if(Integer.class == field.getDataType().getJavaType()) {
                value = DbFieldDateTypeEnum.INTEGER.getDefValue();
            }else if(Number.class.isAssignableFrom(field.getDataType().getJavaType())){
                value = DbFieldDateTypeEnum.DECIMAL.getDefValue();
            }else if(String.class == field.getDataType().getJavaType()) {
                value = DbFieldDateTypeEnum.VARCHAR.getDefValue();
            }else if(Date.class == field.getDataType().getJavaType()) {
                value = DbFieldDateTypeEnum.DATETIME.getDefValue();
            }else if(Boolean.class == field.getDataType().getJavaType()) {
                value = DbFieldDateTypeEnum.BOOLEAN.getDefValue();
            }
        }
        return value;
    }

    public static String formatValue(BizModelErDataTypeEnum dataTypeEnum, Object value, boolean isMulti) {
        // An unparseable DATETIME value becomes null here, and so renders as "null".
        if(BizModelErDataTypeEnum.DATETIME == dataTypeEnum){
            value = convertDate(value);
        }

        // For multi-value fields, an empty string or "null" in any letter case becomes null.
        if(isMulti){
            if(value instanceof String && (StringUtils.isEmpty((String)value) || Objects.equals(((String)value).toLowerCase(Locale.ENGLISH), "null"))){
                value = null;
            }
        }
        // A null value renders as the text "null" through String.valueOf.
        return convertValue2String(value);
    }

    public static String getShowValue(BizModelErDataTypeEnum dataTypeEnum, Object value, boolean isMulti) {

        String format = formatValue(dataTypeEnum, value, isMulti);
        // When formatting gives "null", multi-value and datetime fields show empty text. Other
        // types re-render the raw value, which again yields "null".
        if("null".equals(format)){
            return (isMulti || dataTypeEnum == BizModelErDataTypeEnum.DATETIME) ? "" : convertValue2String(value);
        }
        return format;
    }

    /**
     * Mirrors the enum overload, but tests for DataType.DateType instead.
     */
    public static String formatValue(DataType dataType, Object value, boolean isMulti) {
        if(DataType.DateType.equals(dataType)){
            value = convertDate(value);
        }

        if(isMulti){
            if(value instanceof String && (StringUtils.isEmpty((String)value) || Objects.equals(((String)value).toLowerCase(Locale.ENGLISH), "null"))){
                value = null;
            }
        }
        return convertValue2String(value);
    }

    private static String convertValue2String(Object value) {
        if(value instanceof BigDecimal){
            // Trailing zeros are stripped and plain notation is used, e.g. 12.500 gives "12.5" and
            // 1E+3 gives "1000".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        else if(value instanceof Date){
            return DateTimeUtils.format((Date)value);
        }
        else{
            return String.valueOf(value);
        }
    }

    public static String getFilterConditionDesc(String pEntityNum, FilterCondition fc) {
        // Resolves the entity metadata from its number, then delegates to the overload below.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return getFilterConditionDesc(entityType, fc);
    }

    public static String getFilterConditionDesc(MainEntityType mainEntityType, FilterCondition fc) {
        if (fc == null) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(mainEntityType, fc);
        String[] filterScript = builder.buildFilterScript();
        // When the built script has at least two elements, the second is returned. Otherwise the
        // filter is built again with buildFilter(false), and its trimmed description is returned.
        if (ArrayUtils.isNotEmpty(filterScript) && filterScript.length > 1) {
            return filterScript[1];
        }
        builder.buildFilter(false);
        return builder.getFilterStringDesc().trim();
    }
}
