/*
 * Builds and maintains two customized forms and a physical detail table for adjustment data, per
 * model and business model, and records their names in emr_adjustrelation rows.
 * initCustomizedFormAndTable drives the build: it loads or creates the route bean, fills in and
 * saves any missing names, and deploys the entry form with its table (base columns from
 * emr_adjustdata plus one long column per dimension). It then deploys the head form, whose detail
 * fields are read from the entry form, so that order matters. Route beans are read through a
 * global cache keyed by both ids, and saves and deletes invalidate that key.
 */
package kd.epm.emr.business.adjust.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.AdjustRouteBean;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class AdjustDDLServiceHelper {

    /**
     * Used only by deleteBizModelRelaAdjustFormAndTable, to record a failure for one business
     * model before it moves on to the next.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(AdjustDDLServiceHelper.class); ;

    /**
     * 以下是表及单据中的一些常量设置
     */
    public static final String TABLE_TMP = "t_emr_entry";
    /**
     * Business unit number given to every new form that initCustomizedFormBuilder creates.
     */
    private static final String SIGN_ADJUST_BIZUNITNUM = "reportadjustdynamic";
    /**
     * Prefix for head-form detail field keys: convertEntryFormName turns a property name "x" into
     * "d_x".
     */
    public static final String SIGN_ENTRYSUFFIX = "d_";//表体d_开头
    /**
     * Prefix for dimension field keys on the entry form, and the second part of the "fd_" column
     * prefix built by convertFieldName.
     */
    public static final String SIGN_FORMDIMSUFFIX = "d_";//动态维度d_开头
    /**
     * Joined with "d_" it gives "fd_", the prefix of dimension column names.
     * buildHeadCustomizedForm copies only entry properties whose alias starts with it.
     */
    private static final String SIGN_TABLESUFFIX = "f";

    /**
     * Dimension types whose main dimension column joins the IDX_EMR_QUERY index. The position
     * inside the index comes from each type's value, not from the order of this list.
     */
    public static final List<DimTypeEnum> DEFAULT_DIMS_INDEX = Collections.unmodifiableList(
            Arrays.asList(DimTypeEnum.Scenario, DimTypeEnum.Year, DimTypeEnum.Period, DimTypeEnum.Process,
                    DimTypeEnum.Route));

    /**
     * Does nothing unless the business model and its domain are both in the model cache, the
     * domain is a consolidation domain, and the business model is multi-dimensional and not an
     * extension. A route bean that is not in the store is created in memory only;
     * repairAdjustRouteBean persists it once it fills in a missing name.
     */
    public static void initCustomizedFormAndTable(long modelId, long bizModelId) {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModelBean == null) {
            return;
        }
        BizModelDomainBean domainBean =
                EpbsModelCacheHelper.get(modelId).getBizModelDomainById(bizModelBean.getBizModelDomainId());
        if (domainBean == null) {
            return;
        }
        if (domainBean.isConsolidation() && bizModelBean.isMultiAndNotExtModel()) {
            AdjustRouteBean routeBean = queryAdjustRouteBean(modelId, bizModelId);
            if (routeBean == null) {
                routeBean = new AdjustRouteBean();
                routeBean.setModelId(modelId);
                routeBean.setBizModelId(bizModelId);
            }
            // Must run before both builders, because they read the form numbers and the table name
            // from the bean.
            repairAdjustRouteBean(routeBean);

            // The entry form comes first because the head form copies its detail fields from the
            // entry form's deployed properties.
            buildEntryCustomizedFormAndTable(routeBean);
            buildHeadCustomizedForm(routeBean);
        }
    }

    /**
     * Fills every empty name from one timestamp, so names made in one call share a suffix. For a
     * time of 123 the names are emr_adjustdata_123, emr_rptadjust_123 and t_emr_entry123; there is
     * no underscore before the table's digits. The bean is saved only when at least one name was
     * changed.
     */
    private static void repairAdjustRouteBean(AdjustRouteBean routeBean) {
        // 修复 routeBean
        boolean isNeedUpdate = false;
        String timeStr = String.valueOf(System.currentTimeMillis());
        if (StringUtils.isEmpty(routeBean.getEntryFormNum())) {
            routeBean.setEntryFormNum("emr_adjustdata_" + timeStr);
            isNeedUpdate = true;
        }
        if (StringUtils.isEmpty(routeBean.getHeadFormNum())) {
            routeBean.setHeadFormNum("emr_rptadjust_" + timeStr);
            isNeedUpdate = true;
        }
        if (StringUtils.isEmpty(routeBean.getEntryTable())) {
            routeBean.setEntryTable(TABLE_TMP + timeStr);
            isNeedUpdate = true;
        }
        if (isNeedUpdate) {
            saveAdjustRouteBean(routeBean);
        }
    }


    private static void buildHeadCustomizedForm(AdjustRouteBean routeBean) {
        //构建动态单据 emr_rptadjust
        CustomizedFormBuilder customizedFormBuilder;
        // An existing head form is loaded as it is. A new one takes emr_rptadjust as its parent,
        // uses the table of that parent's root entity, and is named after the business model
        // number.
        if (MetadataDao.checkNumber(routeBean.getHeadFormNum())) {
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(routeBean.getHeadFormNum());

        } else {
            String metaId = MetadataDao.getIdByNumber("emr_rptadjust", MetaCategory.Entity);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(metaId, MetaCategory.Entity);

            //构建基本信息
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(routeBean.getModelId())
                    .getBizModelById(routeBean.getBizModelId());

            String formName = String.format(
                    ResManager.loadKDString("分录头数据(%s)", "AdjustDDLServiceHelper_1", "epm-emr-business"),
                    bizModelBean.getNumber());

            customizedFormBuilder = initCustomizedFormBuilder("emr_rptadjust", "BaseFormModel", routeBean.getHeadFormNum(),
                    formName, entityMetadata.getRootEntity().getTableName());
        }

        //构建明细标签
        customizedFormBuilder.addEntryEntity("detail", ResManager.loadKDString("明细式序时簿", "AdjustDDLServiceHelper_2", "epm-emr-business"), null);

        //动态字段
        forEachAllTmpFormField(routeBean.getEntryFormNum(), (p, alias) -> {
            // Only "fd_" columns are copied. For example, an entry property d_entity with column
            // fd_entity becomes the detail field d_d_entity. Basedata properties are passed as
            // String, so they map to TextField, but their base entity id is still handed to the
            // builder. The label falls back to the property name when there is no display name.
            if (alias != null && alias.startsWith(SIGN_TABLESUFFIX + SIGN_ENTRYSUFFIX)) {
                customizedFormBuilder.addEntryEntityField(
                        searchFormFieldType(
                                p.getPropertyType() == DynamicObject.class ? String.class : p.getPropertyType()),
                        "detail",
                        convertEntryFormName(p.getName()),
                        p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue_zh_CN(),
                        "", p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
            }
        });
        // Only metadata is deployed for the head form; no table is created or altered here.
        customizedFormBuilder.deployMetadata();
    }

    private static void buildEntryCustomizedFormAndTable(AdjustRouteBean routeBean) {
        //构建动态单据 emr_adjustdata
        CustomizedFormBuilder customizedFormBuilder;
        // An existing entry form is loaded, and its own table name overrides the route's name.
        // When the two differ, the route is corrected and saved, so queryEntryTable returns the
        // table that the form really uses.
        if (MetadataDao.checkNumber(routeBean.getEntryFormNum())) {
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(routeBean.getEntryFormNum());
            if (!StringUtil.equals(customizedFormBuilder.getTableName(), routeBean.getEntryTable())) {
                routeBean.setEntryTable(customizedFormBuilder.getTableName());
                saveAdjustRouteBean(routeBean);
            }
        } else {
            //构建基本信息
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(routeBean.getModelId())
                    .getBizModelById(routeBean.getBizModelId());

            String formName = String.format(ResManager.loadKDString("分录明细数据(%s)", "AdjustDDLServiceHelper_3", "epm-emr-business"),
                    bizModelBean.getNumber());

            // A new entry form inherits from emr_adjustdata and is bound to the table name held in
            // the route.
            customizedFormBuilder = initCustomizedFormBuilder("emr_adjustdata", "BaseFormModel", routeBean.getEntryFormNum(),
                    formName, routeBean.getEntryTable());
        }

        List<Map<String, Object>> detailTableFields = new ArrayList<>();

        // Columns are taken from the base form emr_adjustdata, not from the custom form, so every
        // run checks the table against the same base column list.
        forEachAllTmpFormField("emr_adjustdata", (p, alias) -> {
            //fid
            Map<String, Object> field;
            // fid becomes the primary key map, and fremark and fdescription are forced to TEXT.
            // Every other column takes its type from searchDbFieldDateType; for example, a Long
            // property gives LONG and a String gives VARCHAR of length 200.
            if ("fid".equalsIgnoreCase(alias)) {
                field = buildFidFieldMap();
            } else if ("fremark".equalsIgnoreCase(alias) || "fdescription".equalsIgnoreCase(alias)) {
                //字符
                field = buildComlunFieldMap(DbFieldDateTypeEnum.TEXT, alias);
            } else {
                //自定义
                field = buildComlunFieldMap(searchDbFieldDateType(p.getPropertyType()), alias);
            }
            // Only fadjustid gets the non-unique index IDX_EMR_ADJ, at position 0.
            if ("fadjustid".equals(alias)) {
                field.put("idxname", "IDX_EMR_ADJ");
                field.put("idxord", 0);
                field.put("isunique", "N");
            }
            detailTableFields.add(field);
        });

        Map<String, Object> defaultDimValueMap = new HashMap<>(16);

        // 初始化自定义表单的多维字段动态属性
        initCustomizedDimField(routeBean.getModelId(), routeBean.getBizModelId(), customizedFormBuilder, detailTableFields, defaultDimValueMap);

        // Table DDL and metadata deployment run in one transaction callback. The response code is
        // checked only after deployMetadata has been called, so a failed column raises
        // KDBizException with the service message at the end of the callback.
        PlatUtil.executeWithTX(txHandle -> {
            //建表
            EPDMDataResponse<Map<String, Object>> response =
                    deployAdjustEntryTable(customizedFormBuilder.getTableName(), detailTableFields);

            //部署元数据
            customizedFormBuilder.deployMetadata();
            if (response.getCode() != 200) {
                throw new KDBizException(response.getMessage());
            }
        });
    }


    /**
     * Dimension columns and fields are added only when the business model is multi-dimensional and
     * not an extension; other kinds of model get nothing here.
     */
    private static void initCustomizedDimField(long modelId, long bizModelId,
                                               CustomizedFormBuilder customizedFormBuilder, List<Map<String,
            Object>> detailTableFields, Map<String, Object> defaultDimValueMap) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);

        if (bizModelBean.isMultiAndNotExtModel()) {
            AdjustDDLServiceHelper.initCustomizedMutiDimField(modelId, bizModelId, customizedFormBuilder,
                    detailTableFields, defaultDimValueMap);
        } else if (bizModelBean.isRelationModelOrExtMultiModel()) {
        }
    }

    /**
     * For each dimension of the business model, adds a LONG column fd_<number in lower case> and a
     * basedata field d_<number in lower case> in the dimflex entry, based on the dimension type's
     * member tree model. A dimension numbered Entity gives the column fd_entity and the field
     * d_entity.
     */
    private static void initCustomizedMutiDimField(long modelId, long bizModelId,
                                                   CustomizedFormBuilder customizedFormBuilder,
                                                   List<Map<String, Object>> detailTableFields, Map<String, Object> defaultDimValueMap) {
        // 获取各类型的主数据
        Map<DimTypeEnum, DimensionBean> mainDimMap = AdjustMainDimProvider.getMainDimTypeByBizId(modelId, bizModelId);

        AdjustDDLServiceHelper.forEachAllEntryMutiDimField(modelId, bizModelId, (dimId, dimBean) -> {
            // The map key is the dimension id, and the dimension itself comes from the model
            // cache. The BizModelFieldBean value supplies only the view ids.
            DimensionBean dimensionBean = (DimensionBean) EpbsModelCacheHelper.get(modelId).getDimensionById(dimId);
            DimTypeEnum dimTypeEnum = dimensionBean.getDimType().getDimTypeEnum();
            DimensionBean mainDimBean = mainDimMap.get(dimTypeEnum);
            //构建基础列定义
            String fieldKey = AdjustDDLServiceHelper.convertFormName(dimensionBean.getNumber());
            String tableFieldName = AdjustDDLServiceHelper.convertFieldName(dimensionBean.getNumber());
            String fieldName = dimensionBean.getName().getLocaleValue_zh_CN();
            Map<String, Object> field = buildComlunFieldMap(DbFieldDateTypeEnum.LONG, tableFieldName);

            //判断是否是主数据  主数据是否添加在序时簿建索引
            if (Objects.nonNull(mainDimBean)) {
                // A column is indexed only when its type is in DEFAULT_DIMS_INDEX and the
                // dimension is the main dimension for that type. The type's value must parse as an
                // integer, because it sets the column's position in IDX_EMR_QUERY.
                if (DEFAULT_DIMS_INDEX.contains(dimTypeEnum) && Objects.equals(dimensionBean.getId(),
                        mainDimBean.getId())) {
                    field.put("idxname", "IDX_EMR_QUERY");
                    field.put("idxord", Integer.parseInt(dimTypeEnum.getValue()));
                    field.put("isunique", "N");
                }
            }
            //维表部分添加上默认成员属性
            long viewId = CollectionUtil.isEmpty(dimBean.getViewIds()) ? EpbsModelCacheHelper.get(modelId).getDefaultView(dimensionBean.getId()).getId() : dimBean.getViewIds().get(0);

            // Looks up the dimension's none member in that view. When it exists, its id becomes
            // the column default, and deployAdjustEntryTable also writes that default into
            // existing rows when it adds the column.
            MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimensionBean.getNumber(), viewId, dimensionBean.getNoneMemberNumber());

            if (Objects.nonNull(memberBean)) {
                field.put("defaultvalue", memberBean.getId());
            }

            detailTableFields.add(field);

            //整理数据完成准备构建表单字段
            customizedFormBuilder.addEntityField(
                    searchFormFieldType(DynamicObject.class), "dimflex", fieldKey, fieldName, tableFieldName,
                    dimensionBean.getDimType().getMemberTreemodel());
        });
    }


    /**
     * 动态字段匹配动态获取类型 增减类型需要匹配
     */
    private static Class<? extends Field> searchFormFieldType(Class<?> propertyType) {
        // Unlike searchDbFieldDateType, this mapping covers primitives. double and Double give
        // DecimalField; int, long and their wrappers give BigIntField; anything unmatched, such as
        // String, gives TextField.
        if (propertyType == BigDecimal.class || propertyType == Double.class || propertyType == double.class) {
            return DecimalField.class;
        } else if (propertyType == Integer.class || propertyType == int.class
                || propertyType == Long.class || propertyType == long.class) {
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
     * Returns null or empty input unchanged. Otherwise it adds "d_" without changing case, so
     * amount becomes d_amount.
     */
    public static String convertEntryFormName(String fieldKey) {
        if (StringUtils.isEmpty(fieldKey)) {
            return fieldKey;
        }
        return SIGN_ENTRYSUFFIX + fieldKey;
    }

    /**
     * Empty input is returned as it is. Otherwise the result is "d_" plus the number lower-cased
     * with Locale.ROOT, so Account gives d_account whatever the server locale is.
     */
    public static String convertFormName(String dimNum) {
        if (StringUtils.isEmpty(dimNum)) {
            return dimNum;
        }
        return SIGN_FORMDIMSUFFIX + dimNum.toLowerCase(Locale.ROOT);
    }

    /**
     * Same rule with an "f" in front, so Account gives fd_account, the column paired with the form
     * key d_account.
     */
    public static String convertFieldName(String dimNum) {
        if (StringUtils.isEmpty(dimNum)) {
            return dimNum;
        }
        return SIGN_TABLESUFFIX + SIGN_FORMDIMSUFFIX + dimNum.toLowerCase(Locale.ROOT);
    }

    /**
     * Sets the number, name, app emr, business unit and table, and looks up the parent form id by
     * number in the Form category. createNewMetadata is called only after all of these settings
     * are in place.
     */
    private static CustomizedFormBuilder initCustomizedFormBuilder(String parentFormNum, String formModelType,
                                                                   String formNum, String formName, String tableName) {
        CustomizedFormBuilder formBuilderInfo = new CustomizedFormBuilder();
        formBuilderInfo.setFormNumber(formNum);
        formBuilderInfo.setFormName(formName);
        formBuilderInfo.setBizAppNum("emr");
        formBuilderInfo.setTableName(tableName);
        formBuilderInfo.setParentFormId(MetadataDao.getIdByNumber(parentFormNum, MetaCategory.Form));
        formBuilderInfo.setBizUnitNum(SIGN_ADJUST_BIZUNITNUM);
        formBuilderInfo.setFormModelType(formModelType);
        formBuilderInfo.createNewMetadata();
        return formBuilderInfo;
    }


    /**
     * 表不存在时创建物理表，表已存在时补充缺失的字段
     */
    public static EPDMDataResponse<Map<String, Object>> deployAdjustEntryTable(String tableName,
                                                                               List<Map<String, Object>> detailTableFields) {
        // Optional link; when it is present, its number is sent with every DDL service call made
        // below.
        DynamicObject linkDyn = EPDMConstant.getLink(null, false, false);

        // For an existing table, only the columns it lacks are added. For a new table, one create
        // call receives every field map.
        if (DB.exitsTable(AppDBRouteEnum.EMR.getDbRoute(), tableName)) {
            // Existing column names are lower-cased with Locale.ENGLISH, and each field name is
            // lower-cased the same way before the lookup, so the match ignores case.
            Set<String> existColumnNames = DB.getColumnNames(AppDBRouteEnum.EMR.getDbRoute(), tableName)
                    .stream()
                    .distinct()
                    .map(p -> p == null ? null : p.toLowerCase(Locale.ENGLISH))
                    .collect(Collectors.toSet());

            StringBuilder errorNumberBuffer = new StringBuilder();
            //循环检查
            for (Map<String, Object> fieldMap : detailTableFields) {
                String fieldKey = (String) fieldMap.get("field");
                // Each field map must carry a non-null "field" name, and each missing column gets
                // its own addField call.
                if (!existColumnNames.contains(fieldKey.toLowerCase(Locale.ENGLISH))) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("table", tableName);
                    params.put("biz", "emr");
                    params.put("field", fieldMap);
                    params.put("dbRoute", "epm");
                    if (linkDyn != null) {
                        params.put("link", linkDyn.getString("number"));
                    }
                    EPDMDataResponse<Map<String, Object>> response =
                            (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm",
                                    "epdm", "MainModelDDLService", "addField", new Object[]{params});
                    //判断是否异常
                    if (response.getCode() == 200 && response.getData() != null) {
                        if (fieldMap.containsKey("defaultvalue")) {
                            // With no where clause, every existing row gets the default. The table
                            // and column are formatted into the SQL and only the value is bound;
                            // adding fd_entity with default 42 runs "update <table> set fd_entity
                            // = ?" with 42.
                            DB.update(AppDBRouteEnum.EMR.getDbRoute(),
                                    String.format("update %s set %s = ?", tableName, fieldMap.get("field")),
                                    new Object[]{fieldMap.get("defaultvalue")});
                        }
                    } else {
                        // Failed names are joined with a trailing comma, so fd_a and fd_b give
                        // "fd_a,fd_b,".
                        errorNumberBuffer.append(fieldMap.get("field")).append(",");
                    }
                }
            }

            // Returns code 200 when nothing failed, which includes the case where no column was
            // missing.
            if (errorNumberBuffer.length() == 0) {
                return new EPDMDataResponse<>(200,
                        ResManager.loadKDString("字段创建成功。", "AdjustDDLServiceHelper_4", "epm-emr-business"));
            }
            return new EPDMDataResponse<>(500, String.format(
                    ResManager.loadKDString("“%s”字段创建失败。", "AdjustDDLServiceHelper_5", "epm-emr-business"),
                    errorNumberBuffer));
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("table", tableName);
            params.put("biz", "emr");

            // The whole list goes to the create call, including the fid primary key map, and the
            // service's response is returned as it is.
            params.put("fields", detailTableFields);

            if (linkDyn != null) {
                params.put("link", linkDyn.getString("number"));
            }

            // 批量创建
            return (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm",
                    "MainModelDDLService", "create", new Object[]{params});
        }
    }

    /**
     * build 主字段map
     */
    private static Map<String, Object> buildFidFieldMap() {
        // The only column map marked primary. Its name and descriptions come from
        // ErTableColEnum.ID, and its type is LONG.
        Map<String, Object> mainId = new HashMap<>(16);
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
     * Every column map is non-required and non-primary. Only VARCHAR gets a length (200), so TEXT
     * and the other types carry none.
     */
    private static Map<String, Object> buildComlunFieldMap(DbFieldDateTypeEnum bizModelErTypeEnum, String alias) {
        Map<String, Object> comlunMap = new HashMap<>(16);
        comlunMap.put("field", alias);
        comlunMap.put("datatype", bizModelErTypeEnum.getNumber());
        comlunMap.put("required", "N");
        comlunMap.put("isprimary", "N");
        if (bizModelErTypeEnum == DbFieldDateTypeEnum.VARCHAR) {
            comlunMap.put("datalen", 200);
        }
        return comlunMap;
    }


    /**
     * Matches wrapper classes and primitive long. Any other class, including other primitive types, maps to VARCHAR.
     */
    private static DbFieldDateTypeEnum searchDbFieldDateType(Class<?> propertyType) {
        if (propertyType == BigDecimal.class) {
            return DbFieldDateTypeEnum.BIGDECIMAL;
        } else if (propertyType == Integer.class) {
            return DbFieldDateTypeEnum.INTEGER;
        } else if (propertyType == Long.class || propertyType == long.class) {
            return DbFieldDateTypeEnum.LONG;
        } else if (propertyType == DynamicObject.class) {
            // Basedata properties are stored as their long id.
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
     * 遍历表单中带别名的字段属性，跳过单据体集合属性和引用主键
     *
     * @param action 自定义动作；参数为字段属性及其别名
     */
    public static void forEachAllTmpFormField(String formNum, BiConsumer<IDataEntityProperty, String> action) {
        // A null action leaves nothing to do.
        if (action == null) {
            return;
        }
        DynamicObjectType dynamicProperty = DynUtils.getDynamicObjectType(formNum);
        dynamicProperty.getProperties().forEach(p -> {
            //是否为系统字段、无需扩展属性
            if (StringUtils.isEmpty(p.getAlias()) || p instanceof DynamicCollectionProperty || (p instanceof PKFieldProp && ((PKFieldProp) p).isRefId())) {
                return;
            }
            action.accept(p, p.getAlias());
        });
    }

    public static void forEachAllEntryMutiDimField(long modelId, long bizModelId,
                                                   BiConsumer<Long, BizModelFieldBean> action) {
        // A null action is ignored. Otherwise each entry of the business model's field map is
        // passed on as (dimension id, field bean), and the business model must be in the model
        // cache.
        if (action == null) {
            return;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
        bizModelBean.getBizModelFieldMap().forEach(action);
    }

    public static String queryHeadFormNum(long modelId, long bizModelId) {
        // Unlike queryAdjustRouteBean, a missing route is an error here. The message names the
        // business model and asks whether the data model is enabled.
        AdjustRouteBean routeBean = queryAdjustRouteBean(modelId, bizModelId);
        if (routeBean == null) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“%s”分录数据提交失败，请检查数据模型是否启用。" ,"AdjustDDLServiceHelper_6",  "epm-emr-business"),
                            bizModelBean.getName()));
        }
        return routeBean.getHeadFormNum();
    }

    public static String queryEntryFormNum(long modelId, long bizModelId) {
        // Makes the same check as queryHeadFormNum, but holds the result in EpbsThreadCache under
        // the key parts queryEntryFormNum, modelId and bizModelId. The supplier's route lookup
        // runs only when that cache has no value.
        return (String) EpbsThreadCache.get("queryEntryFormNum", modelId, bizModelId, () -> {
            AdjustRouteBean routeBean = queryAdjustRouteBean(modelId, bizModelId);
            if (routeBean == null) {
                BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
                throw new KDBizException(String.format(
                        ResManager.loadKDString("“%s”分录数据提交失败，请检查数据模型是否启用。","AdjustDDLServiceHelper_6",  "epm-emr-business"),
                        bizModelBean.getName()));
            }
            return routeBean.getEntryFormNum();
        });

    }

    public static String queryEntryTable(long modelId, long bizModelId) {
        // Returns the table name, which buildEntryCustomizedFormAndTable keeps in line with the
        // entry form's own table.
        AdjustRouteBean routeBean = queryAdjustRouteBean(modelId, bizModelId);
        if (routeBean == null) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“%s”分录数据提交失败，请检查数据模型是否启用。","AdjustDDLServiceHelper_6",  "epm-emr-business"),
                            bizModelBean.getName()));
        }
        return routeBean.getEntryTable();
    }

    public static AdjustRouteBean queryAdjustRouteBean(Long modelId, Long bizModelId) {
        // When no emr_adjustrelation row exists, the loader returns the EMPTY_ROUTEBEAN sentinel
        // instead of null. The method turns that exact instance back into null, so callers see
        // null for a missing route.
        AdjustRouteBean result = (AdjustRouteBean) GlobalCacheServiceHelper.getCommonCache()
                .getOrLoad(buildAdjustRouteCacheKey(modelId, bizModelId), () -> {
                    QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                            .and("bizmodel", "=", bizModelId);
                    DynamicObject routeDyn = BusinessDataServiceHelper.loadSingle("emr_adjustrelation",
                            qfBuilder.toArray());
                    if (routeDyn == null) {
                        return AdjustRouteBean.EMPTY_ROUTEBEAN;
                    }
                    AdjustRouteBean routeBean = new AdjustRouteBean();
                    routeBean.setModelId(modelId);
                    routeBean.setBizModelId(bizModelId);
                    routeBean.setEntryTable(routeDyn.getString("entrytable"));
                    routeBean.setEntryFormNum(routeDyn.getString("entryformnum"));
                    routeBean.setHeadFormNum(routeDyn.getString("headformnum"));
                    return routeBean;
                });
        return result == AdjustRouteBean.EMPTY_ROUTEBEAN ? null : result;
    }

    public static void saveAdjustRouteBean(AdjustRouteBean adjustRouteBean) {
        // Upserts the route row under a distributed lock named by the cache key. It loads the row
        // for the model and business model, creates it with both ids if absent, overwrites the
        // three names and saves.
        String cacheKey = buildAdjustRouteCacheKey(adjustRouteBean.getModelId(), adjustRouteBean.getBizModelId());
        PlatUtil.tryDLock(cacheKey, cacheKey, false, 60 * 1000, lock -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(adjustRouteBean.getModelId()))
                    .and("bizmodel", "=", Long.valueOf(adjustRouteBean.getBizModelId()));
            DynamicObject routeDyn = BusinessDataServiceHelper.loadSingle("emr_adjustrelation", qfBuilder.toArray());
            if (routeDyn == null) {
                routeDyn = BusinessDataServiceHelper.newDynamicObject("emr_adjustrelation");
                routeDyn.set("model", adjustRouteBean.getModelId());
                routeDyn.set("bizmodel", adjustRouteBean.getBizModelId());
            }
            routeDyn.set("headformnum", adjustRouteBean.getHeadFormNum());
            routeDyn.set("entryformnum", adjustRouteBean.getEntryFormNum());
            routeDyn.set("entrytable", adjustRouteBean.getEntryTable());
            SaveServiceHelper.save(new DynamicObject[]{routeDyn});
        });
        // Invalidated after the save, so the next queryAdjustRouteBean reads the stored row again.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(cacheKey);
    }

    private static void deleteAdjustRouteBean(Long modelId, Long bizModelId) {
        // Uses the same lock name as saveAdjustRouteBean, and here the cache is invalidated inside
        // the lock.
        String cacheKey = buildAdjustRouteCacheKey(modelId, bizModelId);
        PlatUtil.tryDLock(cacheKey, cacheKey, false, 60 * 1000, lock -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                    .and("bizmodel", "=", bizModelId);
            DeleteServiceHelper.delete("emr_adjustrelation", qfBuilder.toArray());
            //删除后清除缓存
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(cacheKey);
        });
    }

    private static String buildAdjustRouteCacheKey(Long modelId,
                                                   Long bizModelId) {
        // Shared by the cache and the locks; ids 1 and 2 give cache_AdjustRoute_1_2.
        return "cache_AdjustRoute_" + modelId + "_" + bizModelId;
    }

    /**
     * For each business model id whose route names an entry form, one transaction deletes every
     * row of the entry form (the 1 = 1 filter matches all rows). It then deletes the catalog, head
     * and route rows for the model and business model. A failure for one id is logged and the loop
     * continues, and the method returns true whenever it completes.
     */
    public static boolean deleteBizModelRelaAdjustFormAndTable(Long modelId, List<Object> bizModelIdList) {
        for (Object bizModelId : bizModelIdList) {
            AdjustRouteBean routeBean = AdjustDDLServiceHelper.queryAdjustRouteBean(modelId, IDUtils.toLong(bizModelId));
            if (routeBean != null && StringUtils.isNotEmpty(routeBean.getEntryFormNum())) {
                try {
                    PlatUtil.executeWithTX(tx -> {
                        //删除动态表数据
                        DeleteServiceHelper.delete(routeBean.getEntryFormNum(),
                                new QFBuilder("1", "=", Integer.valueOf(1)).toArray());

                        // 删除调整目录
                        DeleteServiceHelper.delete("emr_adjustcatalog_new",
                                new QFBuilder("model", "=", modelId)
                                        .and("bizmodel", "=", bizModelId).toArray());
                        // 删除动态单据
                        DeleteServiceHelper.delete("emr_rptadjust",
                                new QFBuilder("model", "=", modelId)
                                        .and("bizmodel", "=", bizModelId).toArray());
                        //删除分录关系
                        DeleteServiceHelper.delete("emr_adjustrelation",
                                new QFBuilder("model", "=", modelId)
                                        .and("bizmodel", "=", bizModelId).toArray());
                        // Runs after emr_adjustrelation rows were already deleted in this
                        // transaction, so here it mainly clears the cached route.
                        deleteAdjustRouteBean(modelId, IDUtils.toLong(bizModelId));
                    });
                    // Form metadata is dropped in its own new transaction, started after the data
                    // transaction has finished.
                    PlatUtil.executeWithTXNew(
                            tx -> CustomizedFormBuilder.deleteCustomizedForm(routeBean.getEntryFormNum()));
                } catch (Throwable t) {
                    // 删除失败
                    logger.error(t);
                }

            }
        }
        return true;
    }


}
