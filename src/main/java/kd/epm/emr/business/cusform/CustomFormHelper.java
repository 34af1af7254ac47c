/*
 * Creates a custom form and its physical table for the emr app. initCustomizedFormBuilder fills in
 * a CustomizedFormBuilder and creates its metadata. buildFidFieldMap and buildComlunFieldMap
 * produce column-definition maps of the kind that deployAdjustEntryTable passes to the epdm
 * MainModelDDLService. The two search methods map a Java property type either to a column data
 * type or to a form field class. deployAdjustEntryTable creates the whole table when it does not
 * exist, and otherwise adds only the columns the table lacks.
 */
package kd.epm.emr.business.cusform;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;

/**
 * 自建表单助手类
 */
public class CustomFormHelper {
    /**
     * 初始化自建表单构建器并创建新元数据
     */
    public static CustomizedFormBuilder initCustomizedFormBuilder(String bizUnitNum, String parentFormNum, String formModelType,
                                                                  String formNum, String formName, String tableName
    ) {

        CustomizedFormBuilder formBuilderInfo = new CustomizedFormBuilder();

        formBuilderInfo.setFormNumber(formNum);
        formBuilderInfo.setFormName(formName);
        formBuilderInfo.setBizAppNum("emr");
        formBuilderInfo.setTableName(tableName);
        // The parent form number is turned into a metadata id here. createNewMetadata is called
        // after every setter, so it sees all the properties set above.
        formBuilderInfo.setParentFormId(MetadataDao.getIdByNumber(parentFormNum, MetaCategory.Form));

        formBuilderInfo.setBizUnitNum(bizUnitNum);
        formBuilderInfo.setFormModelType(formModelType);

        formBuilderInfo.createNewMetadata();
        return formBuilderInfo;
    }

    /**
     * 构建字段map - fieldId
     */
    public static Map<String, Object> buildFidFieldMap() {
        // Describes the primary-key id column: long type, length 11, primary and not required. The
        // column description is reused as its content, display field and remark.
        Map<String, Object> mainId = new HashMap(16);
        mainId.put("field", ErTableColEnum.ID.getCode());
        mainId.put("content", ErTableColEnum.ID.getDesc());
        mainId.put("datatype", DbFieldDateTypeEnum.LONG.getNumber());
        mainId.put("datalen", 11);
        mainId.put("label", "3");
        mainId.put("showfields", ErTableColEnum.ID.getDesc());
        mainId.put("required", "N");
        mainId.put("isprimary", "Y");
        mainId.put("type", "Other");
        mainId.put("remark", ErTableColEnum.ID.getDesc());
        return mainId;
    }

    /**
     * This is the varchar length used when a column length is null or zero.
     */
    public static final Integer DEFAULT_LENGTH = 200;

    /**
     * 构建字段map - 普通列
     */
    public static Map<String, Object> buildComlunFieldMap(DbFieldDateTypeEnum bizModelErTypeEnum, String alias, Integer length) {
        Map<String, Object> comlunMap = new HashMap(16);
        comlunMap.put("field", alias);
        comlunMap.put("datatype", bizModelErTypeEnum.getNumber());
        comlunMap.put("required", "N");
        comlunMap.put("isprimary", "N");
        // Only varchar columns get a datalen entry. For example, a length of null or 0 gives 200,
        // while a length of 50 stays 50.
        if (bizModelErTypeEnum == DbFieldDateTypeEnum.VARCHAR) {
            comlunMap.put("datalen", length == null || length.equals(0) ? DEFAULT_LENGTH : length);
        }
        return comlunMap;
    }

    /**
     * 将字段类型转换 物理表 数字id
     */
    public static DbFieldDateTypeEnum searchDbFieldDateType(Class<?> propertyType) {
        // Only the boxed types listed here are matched. Primitives such as int and boolean, as
        // well as Long and Double, fall through to VARCHAR, whereas searchFormFieldType maps them
        // to number or check-box fields.
        if (propertyType == BigDecimal.class) {
            return DbFieldDateTypeEnum.BIGDECIMAL;
        } else if (propertyType == Integer.class) {
            return DbFieldDateTypeEnum.INTEGER;
        } else if (propertyType == DynamicObject.class) {
            // A DynamicObject property, which searchFormFieldType maps to a base-data field, is
            // stored as a LONG column.
            return DbFieldDateTypeEnum.LONG;
        } else if (propertyType == Date.class) {
            return DbFieldDateTypeEnum.DATETIME;
        } else if (propertyType == Boolean.class) {
            return DbFieldDateTypeEnum.BOOLEAN;
        } else {
            return DbFieldDateTypeEnum.VARCHAR;
        }
    }

    /**
     * 将字段类型转换为表单字段类
     */
    public static Class<? extends Field> searchFormFieldType(Class<?> propertyType) {
        // Both boxed and primitive forms are accepted here. Integral types of either width map to
        // BigIntField, and any type not matched becomes a TextField.
        if (propertyType == BigDecimal.class || propertyType == Double.class || propertyType == double.class) {
            return DecimalField.class;
        } else if (propertyType == Integer.class || propertyType == int.class || propertyType == Long.class || propertyType == long.class) {
            return BigIntField.class;
        } else if (propertyType == DynamicObject.class) {
            return BasedataField.class;
        } else if (propertyType == Date.class) {
            return DateTimeField.class;
        } else if (propertyType == Boolean.class || propertyType == boolean.class) {
            return CheckBoxField.class;
        } else {
            return TextField.class;
        }
    }


    /**
     * 部署调整分录明细表
     */
    public static EPDMDataResponse<Map<String, Object>> deployAdjustEntryTable(String tableName, List<Map<String, Object>> detailTableFields) {
        // The link record is fetched once, and when it exists its number is sent with every DDL
        // call below.
        DynamicObject linkDyn = EPDMConstant.getLink(null, false, false);
        //1. 检测表结构是否存在, 不存在直接新建
        if (DB.exitsTable(AppDBRouteEnum.EMR.getDbRoute(), tableName)) {
            //2.1 转为小写处理
            Set<String> existColumnNames = DB.getColumnNames(AppDBRouteEnum.EMR.getDbRoute(), tableName).stream().distinct().map(name -> name == null ? null : name.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet());
            StringBuilder errorNumberBuffer = new StringBuilder();
            //2.2 对比数据
            for (Map<String, Object> c2d : detailTableFields) {
                String fieldKey = (String) c2d.get("field");
                // Only columns missing from the table are sent to addField, one call per column.
                // Columns that already exist are left untouched, even if their definition differs.
                if (!existColumnNames.contains(fieldKey.toLowerCase(Locale.ENGLISH))) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("table", tableName);
                    params.put("biz", "emr");
                    params.put("field", c2d);
                    params.put("dbRoute", "epm");
                    if (linkDyn != null) {
                        params.put("link", linkDyn.getString("number"));
                    }
                    EPDMDataResponse<Map<String, Object>> response = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelDDLService", "addField", new Object[]{params});
                    // A call counts as successful only when it returns code 200 with non-null
                    // data. Otherwise the field name is recorded for the error message.
                    if (response.getCode() == 200 && response.getData() != null) {
                        if (c2d.containsKey("defaultvalue")) {
                            //补充缺省值
                            DB.update(AppDBRouteEnum.EMR.getDbRoute(), String.format("update %s set %s = ?", tableName, c2d.get("field")), new Object[]{c2d.get("defaultvalue")});
                        }
                    } else {
                        // Failed names are joined with a trailing comma, for example "a,b,".
                        errorNumberBuffer.append((String) c2d.get("field")).append(",");
                    }
                }
            }
            // A failed column does not stop the loop, so the remaining columns are still
            // attempted. A single 500 response then lists every column that failed.
            if (errorNumberBuffer.length() == 0) {
                return new EPDMDataResponse(200, ResManager.loadKDString("字段创建成功。", "CustomFormHelper_2", "epm-emr-business", new Object[0]));
            } else {
                return new EPDMDataResponse(500, String.format(ResManager.loadKDString("“%s”字段创建失败。", "CustomFormHelper_3", "epm-emr-business", new Object[0]), errorNumberBuffer));
            }
        } else {
            // A missing table is created in one create call carrying the full field list. No
            // default-value updates are run in this branch.
            Map<String, Object> params = new HashMap<>();
            params.put("table", tableName);
            params.put("biz", "emr");
            params.put("fields", detailTableFields);
            if (linkDyn != null) {
                params.put("link", linkDyn.getString("number"));
            }
            return (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelDDLService", "create", new Object[]{params});
        }
    }

}
