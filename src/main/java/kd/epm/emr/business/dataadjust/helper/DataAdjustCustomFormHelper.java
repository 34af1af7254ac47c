/*
 * Creates and maintains, for each model and business model pair, a generated bill head form, a
 * generated entry form and a database table that hold adjustment data. The names of these three
 * objects are stored in a route record and cached in the global common cache.
 * initCustomizedFormAndTable is the entry point. It loads the route, drops it when the stored
 * field types no longer match the business model, fills in any missing names, builds the entry
 * form and table, then builds the head form from the entry form's fields, and saves the route
 * last. Deletion removes rows, the route and the generated entry form when business models are
 * removed.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.cusform.CustomFormHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.dataadjust.model.DataAdjustRouteBean;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

public class DataAdjustCustomFormHelper {
    public static final String ROUTE_TABLE_FORM = "emr_dataadjust_route";
    public static final String DATA_ADJUST_ENTRY_TABLE_PRE = "t_emr_datad";
    public static final String DATA_ADJUST_ENTRY_FORM = "emr_datad";
    public static final String DATA_ADJUST_ENTRYENTITY = "listshowentry";
    /**
     * Prefix for the head form's list-display entry fields, built from entry form field keys; the
     * entry field "dim_amount" becomes "d_dim_amount".
     */
    public static final String SIGN_DATA_ADJUST_ENTRY_FIELD_PRE = "d_";
    /**
     * Business unit number passed to every generated form builder.
     */
    private static final String SIGN_DATA_BIZ_UNIT_NUM = "epdm_dy";
    /**
     * Prefix of the entry form field key for a business model field; the number "Amount" becomes
     * the key "dim_amount" after lower-casing.
     */
    public static final String DIM_FIELD_PRE = "dim_";
    /**
     * Prefix of the column name; the key "dim_amount" maps to the column "fdim_amount", and the
     * head form selects entry fields by the alias prefix "fdim_".
     */
    private static final String TABLE_FIELD_PRE = "f";

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(DataAdjustCustomFormHelper.class);

    /**
     * Expected form field class for each non-dimension data type, checked by exact class equality
     * when looking for drift; a type missing from this map is never reported as changed.
     */
    private static final Map<BizModelErDataTypeEnum, Class<? extends Field>> FIELD_TYPE_MAP = new HashMap<BizModelErDataTypeEnum, Class<? extends Field>>() {{
        put(BizModelErDataTypeEnum.STRING, TextField.class);
        put(BizModelErDataTypeEnum.NUMBER, DecimalField.class);
        put(BizModelErDataTypeEnum.DATETIME, DateTimeField.class);
        put(BizModelErDataTypeEnum.CURRENCY, DecimalField.class);
        put(BizModelErDataTypeEnum.RATIO, DecimalField.class);
        put(BizModelErDataTypeEnum.ENUMTP, TextField.class);
        put(BizModelErDataTypeEnum.INTEGER, BigIntField.class);
        put(BizModelErDataTypeEnum.LONG, BigIntField.class);
    }};

    /**
     * The entry form is deployed before the head form because the head form reads the entry form's
     * properties to build its list entry. The route is saved at the end only if repairRouteBean
     * generated a new name.
     */
    public static void initCustomizedFormAndTable(long modelId, long bizModelId) {
        long startTime = System.currentTimeMillis();
        DataAdjustRouteBean routeBean = queryRouteBean(modelId, bizModelId);
        try {
            // A repair failure is logged and ignored, and the route read before the repair is used
            // as it is.
            routeBean = repairMetaAndDbTable(routeBean);
        } catch (Exception e) {
            logger.error("修复调整单映射表出错。", e);
        }
        // A null route here means no route was stored or the repair dropped it, so a fresh one is
        // started with only the two ids set.
        if (routeBean == null) {
            routeBean = new DataAdjustRouteBean();
            routeBean.setModelId(modelId);
            routeBean.setBizModelId(bizModelId);
        }
        // Returns true when at least one of the three names was blank and has been generated.
        boolean isNeedUpdate = repairRouteBean(routeBean);
        buildEntryCustomizedFormAndTable(routeBean);
        buildHeadCustomizedForm(routeBean);
        // buildEntryCustomizedFormAndTable may already have saved the route if the table name
        // changed; this save persists newly generated names.
        if (isNeedUpdate) {
            saveRouteBean(routeBean);
        }
        logger.info("DataAdjustCustomFormHelper#initCustomizedFormAndTable time:" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Drops the route (and, when the entry form holds no data, its forms and table) if the stored
     * field types no longer match the biz model; returns null in that case so that it gets rebuilt.
     */
    private static DataAdjustRouteBean repairMetaAndDbTable(DataAdjustRouteBean routeBean) {
        if (routeBean == null)
            return null;
        // If any head bill exists for this pair, nothing is compared or dropped.
        if (QueryServiceHelper.exists("emr_datadbill", new QFilter[]{
                new QFilter("model.id", "=", routeBean.getModelId()),
                new QFilter("bizmodel.id", "=", routeBean.getBizModelId())
        })) {
            return routeBean;
        }

        // With no deployed entry form there is no field metadata to compare, so the route is kept.
        String metaId = MetadataDao.getIdByNumber(routeBean.getEntryFormNum(), MetaCategory.Entity);
        if (StringUtils.isBlank(metaId)) {
            return routeBean;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(metaId, MetaCategory.Entity);
        if (entityMetadata == null)
            return routeBean;

        Optional<Collection<IBizModelDim>> optional = Optional.ofNullable(EmrModelCacheHelper.get(routeBean.getModelId()))
                .map((e) -> e.getBizModelById(routeBean.getBizModelId()))
                .map(BizModelBean::getBizModelDimCollection);
        // If the model or business model is not in the cache, the route is kept.
        if (!optional.isPresent())
            return routeBean;

        // One mismatch is enough. Fields absent from the form and unmapped types are not treated
        // as changes.
        boolean needToUpdate = optional.get().stream().anyMatch((e) -> {
            Field<?> fieldMeta = entityMetadata.getFieldByKey(getFieldKey(e.getNumber().toLowerCase(Locale.ENGLISH)));
            if (fieldMeta == null)
                return false;
            // A dimension-backed field must be exactly a BasedataField; any other class, including
            // a subclass, counts as a change.
            if (IDUtils.isNotNull(e.getDimensionId())) {
                if (!BasedataField.class.equals(fieldMeta.getClass())) {
                    logger.warn("dim " + e.getNumber() + " need to update");
                    return true;
                }
            } else {
                Class<? extends Field> fieldClass = FIELD_TYPE_MAP.get(e.getDataType());
                if (fieldClass == null)
                    return false;
                if (!fieldClass.equals(fieldMeta.getClass())) {
                    logger.warn("field " + e.getNumber() + " type diffence need to update");
                    return true;
                }
                // For text fields the form's max length must also equal the business model field
                // size, for example 100 against 200 triggers a rebuild.
                if ((fieldMeta instanceof TextField) && ((TextField) (fieldMeta)).getMaxLength() != e.getFieldSize()) {
                    logger.warn("field " + e.getNumber() + " length diffence need to update");
                    return true;
                }
            }
            return false;
        });
        if (needToUpdate) {
            // The table and both forms are dropped only when the entry form holds no rows for this
            // pair.
            if (!QueryServiceHelper.exists(routeBean.getEntryFormNum(), new QFilter[]{
                    new QFilter("model.id", "=", routeBean.getModelId()),
                    new QFilter("bizmodel.id", "=", routeBean.getBizModelId())
            })) {
                // The prefix check limits DROP TABLE to tables named by repairRouteBean.
                if (StringUtils.isNotBlank(routeBean.getEntryTable())
                        && routeBean.getEntryTable().startsWith("t_emr_datad")) {
                    DB.execute(DBRoute.of(entityMetadata.getDBRouteKey()), "DROP TABLE " + routeBean.getEntryTable());
                }
                CustomizedFormBuilder.deleteCustomizedForm(routeBean.getHeadFormNum());
                CustomizedFormBuilder.deleteCustomizedForm(routeBean.getEntryFormNum());
            } else {
                // When rows exist, only the route mapping is removed, and the old forms and table
                // are kept.
                logger.error("有数据仅删除映射，保留元数据和表，留着备份，routeBean=" + routeBean);
            }
            // Removing the route and returning null makes the caller generate new names, so the
            // new forms and table do not collide with the kept ones.
            deleteRouteBean(routeBean.getModelId(), routeBean.getBizModelId());
            return null;
        } else {
            return routeBean;
        }
    }

    /**
     * Loads the head form if its number is already deployed. Otherwise it copies the emr_datadbill
     * template and reuses that template's root table name, so every generated head form stores
     * into the template's table.
     */
    private static void buildHeadCustomizedForm(DataAdjustRouteBean routeBean) {
        CustomizedFormBuilder customizedFormBuilder;
        if (MetadataDao.checkNumber(routeBean.getHeadFormNum())) {
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(routeBean.getHeadFormNum());
        } else {
            String metaId = MetadataDao.getIdByNumber("emr_datadbill", MetaCategory.Entity);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(metaId, MetaCategory.Entity);
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(routeBean.getModelId()).getBizModelById(routeBean.getBizModelId());
            String formName = String.format(ResManager.loadKDString("数据补录调整单(%s)", "DataAdjustCustomFormHelper_2", "epm-emr-business"), bizModelBean.getNumber());
            customizedFormBuilder = CustomFormHelper.initCustomizedFormBuilder(
                    SIGN_DATA_BIZ_UNIT_NUM
                    , "emr_datadbill"
                    , "BillFormModel"
                    , routeBean.getHeadFormNum()
                    , formName
                    , entityMetadata.getRootEntity().getTableName()
            );
        }
        // The list-display entry is added every time, and its fields are copied from the current
        // entry form before deployment.
        customizedFormBuilder.addEntryEntity(
                DATA_ADJUST_ENTRYENTITY
                , ResManager.loadKDString("调整数据（列表展示用）", "DataAdjustCustomFormHelper_3", "epm-emr-business")
                , null
        );
        // Only entry form properties whose alias starts with "fdim_" are copied; the fixed
        // template columns are skipped.
        forEachAllTmpFormField(routeBean.getEntryFormNum(), (p, alias) -> {
            if (alias == null || !alias.startsWith(TABLE_FIELD_PRE + DIM_FIELD_PRE))
                return;
            customizedFormBuilder.addEntryEntityField(
                    CustomFormHelper.searchFormFieldType(p.getPropertyType() == DynamicObject.class ? String.class : (Class<?>) p.getPropertyType())
                    , DATA_ADJUST_ENTRYENTITY
                    , SIGN_DATA_ADJUST_ENTRY_FIELD_PRE + p.getName()
                    , p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue_zh_CN()
                    , ""
                    , (p instanceof BasedataProp) ? ((BasedataProp) p).getBaseEntityId() : null
            );
        });
        // Code numbering is turned off before the head form is deployed.
        customizedFormBuilder.getEntityMeta().getRootEntity().getBusinessControl().setCodeNumber(false);
        customizedFormBuilder.deployMetadata();
    }

    /**
     * Loads the existing entry form or copies the emr_datad template under the route's form number
     * and table. When a loaded form's table differs from the route, the route is corrected and
     * saved at once. The table is deployed before the metadata.
     */
    public static void buildEntryCustomizedFormAndTable(DataAdjustRouteBean routeBean) {
        CustomizedFormBuilder customizedFormBuilder;
        if (MetadataDao.checkNumber(routeBean.getEntryFormNum())) {
            customizedFormBuilder = CustomizedFormBuilder.loadFormModelMeta(routeBean.getEntryFormNum());
            if (!StringUtil.equals(customizedFormBuilder.getTableName(), routeBean.getEntryTable())) {
                routeBean.setEntryTable(customizedFormBuilder.getTableName());
                saveRouteBean(routeBean);
            }
        } else {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(routeBean.getModelId()).getBizModelById(routeBean.getBizModelId());
            String formName = String.format(ResManager.loadKDString("数据补录及调整数据(%s)", "DataAdjustCustomFormHelper_1", "epm-emr-business"), bizModelBean.getNumber());
            customizedFormBuilder = CustomFormHelper.initCustomizedFormBuilder(
                    SIGN_DATA_BIZ_UNIT_NUM
                    , DATA_ADJUST_ENTRY_FORM
                    , "BaseFormModel"
                    , routeBean.getEntryFormNum()
                    , formName
                    , routeBean.getEntryTable()
            );
        }
        // Column definitions start from the emr_datad template's aliased properties, and the
        // dimension columns are appended afterwards.
        List<Map<String, Object>> detailTableFields = new ArrayList<>();
        forEachAllTmpFormField(DATA_ADJUST_ENTRY_FORM, (p, alias) -> {
            Map<String, Object> field;
            // The fid column gets the primary key definition, and every other column gets a plain
            // column of its property's type.
            if ("fid".equalsIgnoreCase(alias)) {
                field = CustomFormHelper.buildFidFieldMap();
            } else {
                field = CustomFormHelper.buildComlunFieldMap(
                        CustomFormHelper.searchDbFieldDateType(p.getPropertyType())
                        , alias
                        , null
                );
            }
            // The column that links to the head bill gets a non-unique index named
            // IDX_EMR_DATA_ADJ.
            if ("fdataadjustbillid".equals(alias)) {
                field.put("idxname", "IDX_EMR_DATA_ADJ");
                field.put("idxord", 0);
                field.put("isunique", "N");
            }
            detailTableFields.add(field);
        });
        Map<String, Object> defaultDimValueMap = new HashMap<>(16);
        // Adds one column and one form field for each business model field to the builder and the
        // column list.
        initCustomizedDimField(routeBean.getModelId(), routeBean.getBizModelId(), customizedFormBuilder, detailTableFields, defaultDimValueMap);
        // If the table deployment does not return 200, an exception is thrown, so the form
        // metadata is not deployed over a table that failed.
        EPDMDataResponse<Map<String, Object>> response = CustomFormHelper.deployAdjustEntryTable(customizedFormBuilder.getTableName(), detailTableFields);
        if (response.getCode() != 200) {
            logger.error("动态生成数据调整单的表出错，e=" + response);
            throw new KDBizException(response.getMessage());
        }
        customizedFormBuilder.deployMetadata();
    }

    /**
     * For each business model field, a column and a form field are created in the "dimflex" group.
     * A field with a dimension id becomes a LONG column and a base data field bound to its
     * dimension type's member tree model. Other fields take their column type from the data type
     * and their form field class from getFieldPropertyType, and text fields are limited to the
     * field length.
     */
    private static void initCustomizedDimField(long modelId, long bizModelId, CustomizedFormBuilder customizedFormBuilder, List<Map<String, Object>> detailTableFields, Map<String, Object> defaultDimValueMap) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        forEachAllEntryMutiDimField(modelId, bizModelId, fieldInfo -> {
            String fieldKey = getFieldKey(fieldInfo.getLowerCaseNumber());
            String tableFieldName = getTableFieldName(fieldKey);
            String fieldName = fieldInfo.getName();
            if (IDUtils.isNotNull(fieldInfo.getDimId())) {
                DimensionBean dimensionBean = (DimensionBean) epbsModelCache.getDimensionById(fieldInfo.getDimId());
                Map<String, Object> field = CustomFormHelper.buildComlunFieldMap(
                        DbFieldDateTypeEnum.LONG
                        , tableFieldName
                        , fieldInfo.getFieldLength()
                );
                detailTableFields.add(field);
                customizedFormBuilder.addEntityField(
                        CustomFormHelper.searchFormFieldType(DynamicObject.class)
                        , "dimflex"
                        , fieldKey
                        , fieldName
                        , tableFieldName
                        , dimensionBean.getDimType().getMemberTreemodel()
                );
            } else {
                detailTableFields.add(CustomFormHelper.buildComlunFieldMap(fieldInfo.getType().getDbFieldDateTypeEnum(), tableFieldName, fieldInfo.getFieldLength()));
                Class<? extends Field> fieldTypeClass = CustomFormHelper.searchFormFieldType(getFieldPropertyType(fieldInfo));
                Pair<FieldAp, Field> field = customizedFormBuilder.addEntityField(
                        fieldTypeClass
                        , "dimflex"
                        , fieldKey
                        , fieldName
                        , tableFieldName
                        , null
                );
                // Only text fields carry a length on the form, and repairMetaAndDbTable compares
                // against that max length.
                if (field.p2 instanceof TextField) {
                    ((TextField) field.p2).setMaxLength(fieldInfo.getFieldLength());
                }
            }
        });
    }

    /**
     * For example, "dim_amount" gives the column "fdim_amount".
     */
    public static String getTableFieldName(String fieldKey) {
        return TABLE_FIELD_PRE + fieldKey;
    }

    public static String getFieldKey(String fieldNumber) {
        return DIM_FIELD_PRE + fieldNumber;
    }

    /**
     * Maps a data type to the Java type used to choose the form field class. The three numeric
     * kinds share BigDecimal, and unlisted types fall back to String. A null type throws from the
     * switch.
     */
    private static Class<?> getFieldPropertyType(FieldInfo fieldInfo) {
        BizModelErDataTypeEnum type = fieldInfo.getType();
        switch (type) {
            case LONG:
                return Long.class;
            case DATETIME:
                return Date.class;
            case NUMBER:
            case CURRENCY:
            case RATIO:
                return BigDecimal.class;
            case INTEGER:
                return Integer.class;
            case STRING:
            case ENUMTP:
            default:
                return String.class;
        }
    }

    /**
     * A null action makes this a no-op; the fields come from DataAdjustHelper.getFields.
     */
    public static void forEachAllEntryMutiDimField(long modelId, long bizModelId, Consumer<FieldInfo> action) {
        if (action == null) {
            return;
        }
        DataAdjustHelper.getFields(modelId, bizModelId).forEach(action);
    }

    /**
     * Passes each property of the form's dynamic type along with its column alias. Properties
     * without an alias, entry collections and reference-id primary keys are skipped, so callers
     * see only properties stored in columns of the form's own table.
     */
    public static void forEachAllTmpFormField(String formNum, BiConsumer<IDataEntityProperty, String> action) {
        if (action == null) {
            return;
        }
        DynamicObjectType dynamicProperty = DynUtils.getDynamicObjectType(formNum);
        dynamicProperty.getProperties().forEach(p -> {
            if (kd.bos.util.StringUtils.isEmpty(p.getAlias())
                    || p instanceof DynamicCollectionProperty
                    || (p instanceof PKFieldProp && ((PKFieldProp) p).isRefId())
            ) {
                return;
            }
            action.accept(p, p.getAlias());
        });
    }

    /**
     * One timestamp is shared by all generated names. With a timestamp of 123 a fully blank route
     * gets the head form "emr_datadbill_123", the entry form "emr_datad_123" and the table
     * "t_emr_datad123". Names that already exist are kept.
     */
    private static boolean repairRouteBean(DataAdjustRouteBean routeBean) {
        boolean isNeedUpdate = false;
        String timeStr = String.valueOf(System.currentTimeMillis());
        if (kd.bos.util.StringUtils.isEmpty(routeBean.getHeadFormNum())) {
            routeBean.setHeadFormNum(
                    "emr_datadbill" + "_" + timeStr
            );
            isNeedUpdate = true;
        }
        if (kd.bos.util.StringUtils.isEmpty(routeBean.getEntryFormNum())) {
            routeBean.setEntryFormNum(
                    DataAdjustCustomFormHelper.DATA_ADJUST_ENTRY_FORM + "_" + timeStr
            );
            isNeedUpdate = true;
        }
        if (kd.bos.util.StringUtils.isEmpty(routeBean.getEntryTable())) {
            routeBean.setEntryTable(
                    DataAdjustCustomFormHelper.DATA_ADJUST_ENTRY_TABLE_PRE + timeStr
            );
            isNeedUpdate = true;
        }
        return isNeedUpdate;
    }

    /**
     * Unlike queryRouteBean, a missing route is an error that names the business model.
     */
    public static DataAdjustRouteBean getRouteBeanAndCheck(long modelId, long bizModelId) {
        DataAdjustRouteBean routeBean = queryRouteBean(modelId, bizModelId);
        if (routeBean == null) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”分录数据提交失败，请检查数据模型是否启用。"
                    , "AdjustDDLServiceHelper_6", "epm-emr-business"), bizModelBean.getName()));
        }
        return routeBean;
    }

    /**
     * Throws through getRouteBeanAndCheck when no route exists.
     */
    public static String getEntryFormNum(Long modelId, Long bizModelId) {
        return getRouteBeanAndCheck(modelId, bizModelId).getEntryFormNum();
    }

    public static String getHeadFormNum(Long modelId, Long bizModelId) {
        return getRouteBeanAndCheck(modelId, bizModelId).getHeadFormNum();
    }

    /**
     * Returns null when no route record exists.
     */
    public static DataAdjustRouteBean queryRouteBean(Long modelId, Long bizModelId) {
        // a missing route is cached as EMPTY_ROUTE_BEAN so that it is not queried again
        DataAdjustRouteBean result = (DataAdjustRouteBean) GlobalCacheServiceHelper.getCommonCache().getOrLoad(
                buildAdjustRouteCacheKey(modelId, bizModelId)
                , () -> {
                    QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                            .and("bizmodel", "=", bizModelId);
                    DynamicObject routeDyn = BusinessDataServiceHelper.loadSingle(
                            DataAdjustCustomFormHelper.ROUTE_TABLE_FORM
                            , qfBuilder.toArray()
                    );
                    if (routeDyn == null) {
                        return DataAdjustRouteBean.EMPTY_ROUTE_BEAN;
                    }
                    DataAdjustRouteBean routeBean = new DataAdjustRouteBean();
                    routeBean.setModelId(modelId);
                    routeBean.setBizModelId(bizModelId);
                    routeBean.setEntryTable(routeDyn.getString("entrytable"));
                    routeBean.setEntryFormNum(routeDyn.getString("entryformnum"));
                    routeBean.setHeadFormNum(routeDyn.getString("headformnum"));
                    return routeBean;
                }
        );
        // The sentinel is compared by identity and turned back into null for callers.
        return result == DataAdjustRouteBean.EMPTY_ROUTE_BEAN ? null : result;
    }

    /**
     * Inserts or updates the route record for the bean's pair. The work runs under a distributed
     * lock named by the cache key, with a 60000 timeout argument. The cache entry is invalidated
     * afterwards so the next query reloads from the database.
     */
    public static void saveRouteBean(DataAdjustRouteBean RouteBean) {
        String cacheKey = buildAdjustRouteCacheKey(RouteBean.getModelId(), RouteBean.getBizModelId());
        PlatUtil.tryDLock(cacheKey, cacheKey, false, 60000, (lock) -> {
                    QFBuilder qfBuilder = new QFBuilder("model", "=", RouteBean.getModelId())
                            .and("bizmodel", "=", RouteBean.getBizModelId());
                    DynamicObject routeDyn = BusinessDataServiceHelper.loadSingle(ROUTE_TABLE_FORM, qfBuilder.toArray());
                    // With no stored record, a new one is created with both ids before the names
                    // are set.
                    if (routeDyn == null) {
                        routeDyn = BusinessDataServiceHelper.newDynamicObject(ROUTE_TABLE_FORM);
                        routeDyn.set("model", RouteBean.getModelId());
                        routeDyn.set("bizmodel", RouteBean.getBizModelId());
                    }
                    routeDyn.set("headformnum", RouteBean.getHeadFormNum());
                    routeDyn.set("entryformnum", RouteBean.getEntryFormNum());
                    routeDyn.set("entrytable", RouteBean.getEntryTable());
                    SaveServiceHelper.save(new DynamicObject[]{routeDyn});
                }
        );
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(cacheKey);
    }

    /**
     * Deletes the route record and its cache entry, both under the same distributed lock used by
     * saveRouteBean.
     */
    private static void deleteRouteBean(Long modelId, Long bizModelId) {
        String cacheKey = buildAdjustRouteCacheKey(modelId, bizModelId);
        PlatUtil.tryDLock(cacheKey, cacheKey, false, 60000, (lock) -> {
                    QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                            .and("bizmodel", "=", bizModelId);
                    DeleteServiceHelper.delete(ROUTE_TABLE_FORM, qfBuilder.toArray());
                    GlobalCacheServiceHelper.getCommonCache().invalidateByKey(cacheKey);
                }
        );
    }

    /**
     * Only the cached entry is dropped; the stored route is untouched, so the next query reloads
     * it.
     */
    public static void clearRouteBeanCache(Long modelId, Long bizModelId) {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(
                buildAdjustRouteCacheKey(modelId, bizModelId)
        );
    }

    /**
     * For example, model 1 and business model 2 give "cache_DataAdjustRoute_1_2".
     */
    private static String buildAdjustRouteCacheKey(Long modelId, Long bizModelId) {
        return "cache_DataAdjustRoute_" + modelId + "_" + bizModelId;
    }

    /**
     * For each business model with a route, one transaction deletes its entry rows, schemes, head
     * bills and route, and a separate new transaction then deletes the generated entry form.
     * Errors are logged per business model and the loop continues, so the method returns true
     * whenever it returns.
     */
    public static boolean deleteBizModelRelaAdjustFormAndTable(Long modelId, List<Object> bizModelIdList) {
        for (Object bizModelId : bizModelIdList) {
            DataAdjustRouteBean routeBean = queryRouteBean(modelId, IDUtils.toLong(bizModelId));
            // Business models without a route or without an entry form number are skipped.
            if (routeBean == null || kd.bos.util.StringUtils.isEmpty(routeBean.getEntryFormNum())) {
                continue;
            }
            try {
                PlatUtil.executeWithTX((tx) -> {
                    // The filter 1 = 1 matches every row in the generated entry form, which
                    // belongs to this business model alone.
                    DeleteServiceHelper.delete(routeBean.getEntryFormNum(), new QFBuilder("1", "=", 1).toArray());
                    DeleteServiceHelper.delete("emr_dataadjustscheme", new QFBuilder("model", "=", modelId).and("bizmodel", "=", bizModelId).toArray());
                    DeleteServiceHelper.delete("emr_datadbill", new QFBuilder("model", "=", modelId).and("bizmodel", "=", bizModelId).toArray());
                    DeleteServiceHelper.delete(
                            ROUTE_TABLE_FORM
                            , new QFBuilder("model", "=", modelId).and("bizmodel", "=", bizModelId).toArray()
                    );
                    // Deletes the route record again under the lock and invalidates its cache
                    // entry.
                    DataAdjustCustomFormHelper.deleteRouteBean(modelId, IDUtils.toLong(bizModelId));
                });

                // The form deletion runs in its own new transaction after the data deletion above
                // has completed.
                PlatUtil.executeWithTXNew((tx) -> CustomizedFormBuilder.deleteCustomizedForm(routeBean.getEntryFormNum()));
            } catch (Throwable t) {
                logger.error(t);
            }
        }
        return true;
    }
}
