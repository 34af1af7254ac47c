/*
 * Reads and writes business-model data for data input and adjustment. Model metadata comes from
 * EmrModelCacheHelper, keyed by model id. Queries go through EmrModelQueryServiceHelper, either
 * streamed or paged, and each row becomes a map keyed by lower-case field number, with the
 * engine's id renamed to pkid and dimension or enum values shown as "number|name". Writes take
 * such maps back through EmrModelSaveServiceHelper after restoring field numbers and the row key.
 * Composite keys built from the unique fields let callers match rows against stored rows, lock
 * checks work on entity/year/period triples, and getAdjDataListToDb nets marked adjustment rows
 * against business rows before saving.
 */
package kd.epm.emr.business.dataadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.dataadjust.enums.DataAdjustMarkEnum;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

public class DataAdjustHelper {

    private static final Log log = LogFactory.getLog(DataAdjustHelper.class);

    /**
     * 控制字段的前缀
     */
    public static final String PERFIX = "ctrl_field_";
    /**
     * 默认的编码值、分录中默认的编码
     */
    public static final String DEFAULT_NUMBER = "Default";

    /**
     * Column name the query engine uses for the row key; queryAllData and queryPageData rename it
     * to DB_PKID in every output row.
     */
    public static final String ID = "id";
    /**
     * Key under which row maps carry the stored row key and name of the hidden list column; the
     * write paths remove it and, for non-multi models, put the value back under
     * EPDMConstant.PK_KEYS[0].
     */
    public static final String DB_PKID = "pkid";

    /**
     * Regex for a literal pipe, used by getDbDataKey to split a "number|name" display value back
     * to its number, e.g. "E01|Head office" yields "E01".
     */
    public static final String SPLIT_SYMBOL = "\\|";

    /**
     * Row key holding the adjustment mark; a blank mark denotes business data, and
     * getUniqueDbDataKeysForPlugin keeps only rows whose mark maps to INPUT or ADJUST.
     */
    public static final String MARK = "mark";

    /**
     * 创建VmparaList列表列信息
     *
     * @param modelId：场景id
     * @return
     */
    public static List<IListColumn> createTraceListColumn(Long modelId, Long bizModelId) {
        // Without a business model id there are no fields to show, so an empty immutable list is
        // returned and callers must not add to it.
        if(IDUtils.isNull(bizModelId)) {
            return Collections.emptyList();
        }
        List<IListColumn> columns = new ArrayList<>(10);
        //字段
        List<FieldInfo> fields = getFields(modelId, bizModelId);
        // The cache is only used to resolve each field's dimension type for the visibility check
        // below.
        EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
        for(FieldInfo field : fields){
            // Column keys are ctrl_field_ plus the lower-case field number, so code reading these
            // columns goes through getCtrlFieldNumber and getNumberFromCrtlKey rather than the raw
            // number.
            DynamicTextListColumn dynamicTextListColumn = BillListUtil.createDynamicTextListColumn(
                    getCtrlFieldNumber(field.getLowerCaseNumber()), field.getName()
            );

            // The column is added before visibility is decided, so form-entity and route dimension
            // fields keep their place and value in the list and only their display is suppressed.
            columns.add(dynamicTextListColumn);
            // 是表单实体维度或者为路由字段的，不显示。
            if(isFormEntityOrRouteDim(modelCache, field)){
                dynamicTextListColumn.setVisible(0);
            }
        }

        // A hidden pkid column is appended after all field columns so each list row carries the
        // row key that the query methods store under DB_PKID.
        DynamicTextListColumn pkid = BillListUtil.createDynamicTextListColumn(DB_PKID, DB_PKID);
        pkid.setVisible(0);
        columns.add(pkid);
        return columns;
    }

    /**
     * 查询所有调整录入的数据
     *
     * @param params：查询的参数
     * @param modelId: 模型id
     * @param bizModelId: 业务模型id
     * @param isValidPerm：是否需要权限校验
     * @return
     */
    public static Pair<List<Map<String, Object>>, Integer> queryAllData(Map<String, Set<Object>> params, Long modelId, Long bizModelId, boolean isValidPerm) {
        // Defaults isNeedName to true, so dimension values come back as "number|name" strings.
        return queryAllData(params, modelId, bizModelId, isValidPerm, true);
    }

    /**
     * Streams every matching row instead of paging; the returned count is incremented once per row
     * read, so it always equals the list size.
     */
    public static Pair<List<Map<String, Object>>, Integer> queryAllData(Map<String, Set<Object>> params, Long modelId, Long bizModelId, boolean isValidPerm, boolean isNeedName) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        // Maps each field number, in its original case, to its bean because row-meta names are
        // looked up unchanged here; on duplicate numbers the later bean wins.
        Map<String, BizModelFieldBean> fieldBeanMap = emrModelCache.getBizModelById(LongUtil.toLong(bizModelId))
                .getBizModelFieldMap().values().stream().collect(Collectors.toMap(BaseBean::getNumber, v -> v, (e1, e2) -> e2));
        EmrModelRequest request = createBizDataModelRequest(params, modelId, bizModelId, isValidPerm);
        BizDataModelResponse response = EmrModelQueryServiceHelper.queryStream(request);
        // A failed query becomes a KDBizException carrying the service message, thrown before any
        // row is read.
        if (!response.isSuccess()) {
            throw new KDBizException(response.getMessage());
        }
        List<Map<String, Object>> result = new ArrayList<>(16);
        int total = 0;
        // Null data means no result set; the method then returns an empty list with a total of 0.
        BizResultDataSet data = (BizResultDataSet) response.getData();
        if (data != null) {
            RowMeta rowMeta = data.getRowMeta();
            while (data.hasNext()) {
                Row row = data.next();
                Map<String, Object> item = new HashMap<>();
                Arrays.stream(rowMeta.getFieldNames()).forEach(e -> {
                    // The engine's id column becomes pkid and every other name is lower-cased with
                    // the English locale, so keys do not depend on the default locale.
                    String fieldKey = ID.equals(e) ? DB_PKID : e.toLowerCase(Locale.ENGLISH);
                    // Names with no field bean, such as id, keep their raw value because
                    // getValueName returns the value unchanged for a null bean.
                    item.put(fieldKey, getValueName(emrModelCache, bizModelId, fieldBeanMap.get(e), row.get(e), isNeedName));
                });
                result.add(item);
                ++total;
            }
            // The stream data set is closed once all rows have been read.
            data.close();
        }
        return Pair.onePair(result, total);
    }

    /**
     * 根据条件查询具体的数据
     *
     * @param params   查询条件
     * @param modelId  模型id
     * @param page     起始页
     * @param pageSize 页大小
     * @return
     */

    public static Pair<List<Map<String, Object>>, Integer> queryPageData(List<Tuple<String, String, Object>> params, Long modelId, Long bizModelId, int page, int pageSize) {
        // Defaults to clearing the engine cache for the first page and to no session id.
        return queryPageData(params, modelId, bizModelId, page, pageSize, true, null);
    }

    /**
     * Unlike queryAllData, the total comes from the response pager rather than the size of the
     * returned page, and values are always rendered with names.
     */
    public static Pair<List<Map<String, Object>>, Integer> queryPageData(List<Tuple<String, String, Object>> params, Long modelId, Long bizModelId, int page, int pageSize, boolean cleanCacheForFirstPage, String sessionId) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Map<String, BizModelFieldBean> fieldBeanMap = emrModelCache.getBizModelById(LongUtil.toLong(bizModelId))
                .getBizModelFieldMap().values().stream().collect(Collectors.toMap(BaseBean::getNumber, v -> v, (e1, e2) -> e2));
        // Permission filtering is always switched on for paged queries.
        EmrModelRequest bizDataModelRequest = createBizDataModelRequest(params, modelId, bizModelId, true, cleanCacheForFirstPage, sessionId);
        // The pager is built with pageSize first and page second.
        bizDataModelRequest.setPager(new BizDataModelRequest.Pager(pageSize, page));
        List<Map<String, Object>> result = new ArrayList<>(16);
        BizDataModelResponse bizDataModelResponse = EmrModelQueryServiceHelper.query(bizDataModelRequest);
        if (!bizDataModelResponse.isSuccess()) {
            throw new KDBizException(bizDataModelResponse.getMessage());
        }
        if (bizDataModelResponse.getData() != null) {
            // Row meta is read once before iterating so every row is converted with the same field
            // names.
            RowMeta rowMeta = ((BizResultDataSet) bizDataModelResponse.getData()).getRowMeta();
            ((BizResultDataSet) bizDataModelResponse.getData()).forEach(row -> {
                Map<String, Object> item = new HashMap<>();
                Arrays.stream(rowMeta.getFieldNames()).forEach(e -> {
                    String fieldKey = ID.equals(e) ? DB_PKID : e.toLowerCase(Locale.ENGLISH);
                    item.put(fieldKey, getValueName(emrModelCache, bizModelId, fieldBeanMap.get(e), row.get(e), true));
                });
                result.add(item);
            });
        }
        return Pair.onePair(result, bizDataModelResponse.getPager().getTotal());
    }

    /**
     * 创建数据查询的请求对象
     *
     * @param params：查询的参数
     * @param modelId
     * @return
     */
    public static EmrModelRequest createBizDataModelRequest(Map<String, Set<Object>> params, Long modelId, Long bizModelId, boolean isValidPerm) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(LongUtil.toLong(bizModelId));
        EmrModelRequest request = new EmrModelRequest(modelId, bizModelId);
        Collection<BizModelFieldBean> fields = bizModel.getBizModelFieldMap().values();
        // Lower-case number to original number, so a param key of "ENTITY" or "entity" resolves to
        // the field's real number; on duplicates the later field wins.
        Map<String, String> fieldNumMap = fields.stream().collect(Collectors.toMap(k -> k.getNumber().toLowerCase(Locale.ENGLISH), BaseBean::getNumber, (e1, e2) -> e2));
        Set<String> selectFields = fields.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
        request.buildSelectField(selectFields, true);
        // Keys matching no field are dropped rather than rejected, so an unknown key simply adds
        // no condition.
        List<QFilter> filters = params.entrySet().stream().filter(e -> {
            return fieldNumMap.containsKey(e.getKey().toLowerCase(Locale.ENGLISH));
        }).map(e -> {
            // Each value set becomes one "in" condition, e.g. {"entity": {"E01","E02"}} gives
            // Entity in (E01, E02).
            return new QFilter(fieldNumMap.get(e.getKey().toLowerCase(Locale.ENGLISH)), "in", e.getValue());
        }).collect(Collectors.toList());
        request.setFilters(filters);
        // When isValidPerm is false, as getUniqueDbDataKeys passes, no permission filter is
        // requested.
        request.setNeedPermissionFilter(isValidPerm);
        return request;
    }

    /**
     * 创建数据查询的请求对象
     *
     * @param params
     * @param modelId
     * @param isValidPerm
     * @return
     */
    public static EmrModelRequest createBizDataModelRequest(List<Tuple<String, String, Object>> params, Long modelId, Long bizModelId, boolean isValidPerm, boolean cleanCacheForFirstPage, String sessionId) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(LongUtil.toLong(bizModelId));
        EmrModelRequest request = new EmrModelRequest(modelId, bizModelId);
        // A non-blank session binds the request to that session and turns weak caching off; with
        // no session both settings keep their defaults.
        if(StringUtils.isNotBlank(sessionId)) {
            request.setSession(sessionId);
            request.setWeakCache(false);
        }

        Collection<BizModelFieldBean> fields = bizModel.getBizModelFieldMap().values();
        Set<String> selectFields = fields.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
        request.buildSelectField(selectFields, true);

        // Without params an empty filter list is still set, so the query is unfiltered.
        List<QFilter> filters = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(params)) {
            // Each tuple is used as (field, operator, value) exactly as given; field names are not
            // matched against the model here.
            filters = params.stream().map(p -> {
                String cp = p.p2;
                // like is replaced by ilike so text searches ignore case.
                if("like".equals(cp)) {
                    cp = "ilike";
                }
                return new QFilter(p.p1, cp, p.p3);
            }).collect(Collectors.toList());
        }
        request.setFilters(filters);
        request.setNeedPermissionFilter(isValidPerm);
        request.setCleanCacheForFirstPage(cleanCacheForFirstPage);
        return request;
    }

    /**
     * Dimension lookup runs before the enum lookup, and each replaces the value only when a member
     * or enum value is found. isNeedName only affects dimension fields: enum values found in the
     * cache are always rendered as number|name.
     */
    public static Object getValueName(EmrModelCache emrModelCache, Long bizModelId, BizModelFieldBean fieldBean, Object value, boolean isNeedName) {
        if (fieldBean == null) {
            return value;
        }
        // A non-null dimension id marks a dimension-backed field; a value whose member is not
        // found stays as it is.
        if (IDUtils.isNotNull(fieldBean.getDimensionId()) && value != null) {
            value = getDisplayName(emrModelCache, bizModelId, fieldBean.getNumber(), value, isNeedName);
        }
        if (BizModelErDataTypeEnum.ENUMTP == fieldBean.getDataType() && value != null) {
            // Enum values are looked up by their string form in the enum cached for the model's
            // id, so a value of 1 is looked up under key "1".
            EnumValueBean enumValueBean = EpbsEnumCacheHelper.get(emrModelCache.getModel().getId(), fieldBean.getEnumId()).getEnum().getEnumValueBeanMap().get(value.toString());
            if (enumValueBean != null) {
                value = getDisplayNameStr(value.toString(), enumValueBean.getNameString());
            }
        }
        return value;
    }

    /**
     * The member is resolved through getMemberBean's thread cache even when needName is false; in
     * that case the raw value is returned.
     */
    private  static Object getDisplayName(EmrModelCache emrModelCache, long bizModelId, String fieldNumber, Object value, boolean needName) {
        if (value == null) {
            return null;
        }
        MemberBean memberBean = getMemberBean(emrModelCache, bizModelId, fieldNumber, value);
        if (memberBean != null && needName) {
            value = getDisplayNameStr(value, memberBean.getNameString());
        }
        return value;
    }

    /**
     * getDbDataKey splits this shape with SPLIT_SYMBOL, e.g. ("E01", "Head office") gives
     * "E01|Head office", and a null name gives "E01|null".
     */
    public static String getDisplayNameStr(Object number, String name) {
        return number + "|" + name;
    }

    /**
     * Memoised in EpbsThreadCache under (bizModelId, fieldNumber, number), so rows repeating a
     * member reuse the lookup; the supplier returns null for a null number or a field with no
     * dimension.
     */
    public static MemberBean getMemberBean(EmrModelCache emrModelCache, long bizModelId, String fieldNumber, Object number) {
        return EpbsThreadCache.get(bizModelId, fieldNumber, number,
                () -> {
                    if (number == null) {
                        return null;
                    } else {
                        IBizModelDim bizModelDim = emrModelCache.getBizModelById(bizModelId).getBizModelDim(fieldNumber);
                        if (bizModelDim != null) {
                            return bizModelDim.getMember(number.toString());
                        } else {
                            return null;
                        }
                    }
                }
        );
    }

    /**
     * Relation or extended multi models look views up by field id, plain multi models by dimension
     * id, and any other model gets an empty list.
     */
    public static List<Long> getDimViewIds(BizModelBean bizModel, long fieldId, long dimId) {
        List<Long> views = new ArrayList<>(16);
        if (bizModel.isRelationModelOrExtMultiModel()) {
            views = bizModel.getDimViewIds(fieldId);
        } else if (bizModel.isMultiAndNotExtModel()) {
            views = bizModel.getDimViewIds(dimId);
        }
        return views;
    }

    @Deprecated
    public static MemberBean getMemberBean(BizModelBean bizModel, long fieldId, long dimId, Object number) {
        // Cached under the model id, dimId and number; plain multi models read the field map by
        // dimId and other models by fieldId, and both give null when the entry is missing.
        return EpbsThreadCache.get(bizModel.getId(), dimId, number,
                () -> {
                    if (number == null) {
                        return null;
                    } else {
                        if (bizModel.isMultiAndNotExtModel()) {
                            return Optional.ofNullable(bizModel.getBizModelFieldMap())
                                    .map(map -> map.get(dimId))
                                    .map(bizModelDimBean -> (bizModelDimBean.getMember(number.toString())))
                                    .orElse(null);

                        } else {
                            return Optional.ofNullable(bizModel.getBizModelFieldMap().get(fieldId))
                                    .map(e -> e.getMember(number.toString()))
                                    .orElse(null);
                        }
                    }
                }
        );
    }

    /**
     * Builds dataSize placeholder emr_emptybasedata objects with consecutive ids, e.g. start 10
     * and dataSize 3 give ids 10, 11 and 12.
     */
    public static DynamicObjectCollection getNullResultView(int start, int dataSize) {
        List<DynamicObject> objects = new ArrayList<>(dataSize);
        DynamicObjectCollection list;
        for (int i = 0; i < dataSize; ++i) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_emptybasedata");
            dy.set("id", start + i);
            objects.add(dy);
        }
        // With dataSize 0 or less a fresh object still supplies the dynamic type, so the result is
        // an empty but typed collection.
        if(objects.isEmpty()) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_emptybasedata");
            list = new DynamicObjectCollection(dy.getDynamicObjectType(), dy, objects);
        } else {
            // Otherwise the first placeholder supplies the type for the collection.
            list = new DynamicObjectCollection(objects.get(0).getDynamicObjectType(), objects.get(0), objects);
        }
        return list;
    }



    /**
     * Returns an empty list when the model or business model is not cached. Extended multi models
     * use their dimension collection and count a field as unique when it is not a metric. Relation
     * models mark as unique the fields listed in uniquecheck. Plain multi models turn each
     * dimension into a required unique string field and add a trailing money field.
     */
    public static List<FieldInfo> getFields(Long modelId, Long bizModelId) {
        List<FieldInfo> fields = new ArrayList<>(16);
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        if(emrModelCache == null) {
            return fields;
        }
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        if(bizModel == null) {
            return fields;
        }
        if (bizModel.isRelationModelOrExtMultiModel()) {
            if (bizModel.isExtMultiModel()) {
                for(IBizModelDim dimField : bizModel.getBizModelDimCollection()){
                    // The cast requires every dimension entry of an extended multi model to be a
                    // BizModelFieldBean.
                    BizModelFieldBean fieldBean = (BizModelFieldBean) dimField;
                    fields.add(getFieldInfo(modelId, fieldBean, !fieldBean.isMetric()));
                }
            } else {
                // uniquecheck is a comma-separated list of field ids, e.g. "101,102" makes fields
                // 101 and 102 unique and every other field non-unique.
                Set<Long> uniqueFields = Arrays.stream(bizModel.getUniquecheck().split(",")).map(LongUtil::toLong).collect(Collectors.toSet());
                Map<Long, BizModelFieldBean> relationFieldMap = bizModel.getBizModelFieldMap();
                for (BizModelFieldBean fieldBean : relationFieldMap.values()) {
                    fields.add(getFieldInfo(modelId, fieldBean, uniqueFields.contains(fieldBean.getId())));
                }
            }
        } else if (bizModel.isMultiAndNotExtModel()) {
            // Map keys are used as dimension ids here, so each key must resolve to a cached
            // dimension.
            for (Map.Entry<Long, BizModelFieldBean> kv : bizModel.getBizModelFieldMap().entrySet()) {
                Long dimId = kv.getKey();
                DimensionBean dimension = emrModelCache.getDimensionById(dimId);
                // Takes the field id from the bean and the dimension id, number, name and dim type
                // from the dimension; the field is required, unique, not a metric, size 200, and
                // dynamic as the bean says.
                fields.add(new FieldInfo(kv.getValue().getId(), dimension.getId(), dimension.getNumber(), dimension.getNameString(), BizModelErDataTypeEnum.STRING, true, true, false, dimension.getDimType().getDimTypeEnum(), 200, kv.getValue().isDynamic()));
            }
            // The money field has field and dimension id 0, is neither required nor unique, and is
            // a dynamic NUMBER metric, so it is the value column of plain multi models.
            fields.add(new FieldInfo(0L, 0L, FacTabFieldDefEnum.FIELD_MONEY.getField(), FacTabFieldDefEnum.FIELD_MONEY.getName(), BizModelErDataTypeEnum.NUMBER, false, false, true, null, 200, true));
        }
        return fields;
    }

    /**
     * A field with no dimension id is never hidden.
     */
    public static boolean isFormEntityOrRouteDim(EmrModelCache modelCache, FieldInfo fieldInfo){
        if(IDUtils.isNotNull(fieldInfo.getDimId())){
            return isFormEntityOrRouteDim(modelCache.getDimensionById(fieldInfo.getDimId()));
        } else {
            return false;
        }
    }

    /**
     * A null dimension or dimension type counts as neither form nor route.
     */
    public static boolean isFormEntityOrRouteDim(DimensionBean dimBean){
        if(dimBean == null || dimBean.getDimType() == null){
            return false;
        }
       DimTypeEnum dimTypeEnum =  dimBean.getDimType().getDimTypeEnum();
       return dimTypeEnum == DimTypeEnum.From || dimTypeEnum == DimTypeEnum.Route;
    }

    /**
     * Copies the bean into a FieldInfo; enum fields also get their selectable (key, name) items,
     * the enum id and the enum's select type.
     */
    private static FieldInfo getFieldInfo(Long modelId, BizModelFieldBean fieldBean, boolean isUnique) {
        FieldInfo info = new FieldInfo(fieldBean.getId(), fieldBean.getDimensionId(), fieldBean.getNumber(), fieldBean.getNameString(),
                fieldBean.getDataType(), fieldBean.getMustInput(), isUnique, fieldBean.isMetric(), fieldBean.getDimType(), fieldBean.getFieldSize(), fieldBean.isDynamic());
        //判断是否为枚举字段，将枚举字段的选项进行设置
        if (BizModelErDataTypeEnum.ENUMTP == fieldBean.getDataType()) {
            List<Pair<String, Object>> eunmList = new ArrayList<>(16);
            EnumBean enumBean = EpbsEnumCacheHelper.get(modelId, fieldBean.getEnumId()).getEnum();
            enumBean.getEnumValueBeanMap().forEach((key, value) -> {
                // When the enum allows detail only leaf values are offered; otherwise every value
                // is.
                if (enumBean.getAllowDetail()) {
                    if (value.getLeaf()) {
                        eunmList.add(Pair.onePair(key, value.getNameString()));
                    }
                } else {
                    eunmList.add(Pair.onePair(key, value.getNameString()));
                }
            });
            info.setEunmItems(eunmList);
            info.setEunmId(fieldBean.getEnumId());
            info.setEunmShowType(enumBean.getSelectType());
        }
        return info;
    }

    /**
     * 写入到数据引擎中，包括增、删、改功能
     *
     * @param modelId        场景ID
     * @param bizModelId     模型或关联模型的
     * @param addDatas       新增的数据集合
     * @param updateDatas    修改的数据集合
     * @param deleteDatas    删除的数据集合
     * @param traceInfoParam 追踪信息
     */
    public static void operateData(long modelId, long bizModelId, List<Map<String, Object>> addDatas, List<Map<String, Object>> updateDatas, List<Map<String, Object>> deleteDatas, TraceInfoParam traceInfoParam) {
        // Defaults to a non-incremental save.
        operateData(modelId, bizModelId, addDatas, updateDatas, deleteDatas, traceInfoParam, false);
    }

    /**
     * Deletes are saved in their own request before adds and updates, which share a second
     * request. The isIncrement flag is set on both requests.
     */
    public static void operateData(long modelId, long bizModelId, List<Map<String, Object>> addDatas, List<Map<String, Object>> updateDatas, List<Map<String, Object>> deleteDatas, TraceInfoParam traceInfoParam, boolean isIncrement) {
        EmrModelCUDRequest request = createEmrModelCUDRequest(modelId, bizModelId, traceInfoParam);
        request.setIncrement(isIncrement);
        List<FieldInfo> fields = getFields(modelId, bizModelId);
        // Lower-case number to real number, used to restore the model's field names on incoming
        // row keys; unknown keys pass through unchanged.
        Map<String, String> fieldNumberMap = fields.stream().collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, FieldInfo::getNumber, (e1, e2) -> e2));
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // Null or empty lists are skipped, so no request is sent for them.
        if(CollectionUtils.isNotEmpty(deleteDatas)) {
            initDeleteRequestRows(request, bizModel, fields, fieldNumberMap, deleteDatas);
            EmrModelSaveServiceHelper.save(request);
        }
        if(CollectionUtils.isNotEmpty(addDatas) || CollectionUtils.isNotEmpty(updateDatas)){
            // A new request is needed because the first one already holds the delete rows.
            request = createEmrModelCUDRequest(modelId, bizModelId, traceInfoParam);
            request.setIncrement(isIncrement);
            initRequestRows(request, bizModel, fieldNumberMap, addDatas);
            initRequestRows(request, bizModel, fieldNumberMap, updateDatas);
            EmrModelSaveServiceHelper.save(request);
        }
    }

    /**
     * Sends one upsert request and leaves the incremental flag at the request default; nothing is
     * sent when datas is empty.
     */
    public static void upsertData(long modelId, long bizModelId, List<Map<String, Object>> datas, TraceInfoParam traceInfoParam) {
        EmrModelCUDRequest request = createEmrModelCUDRequest(modelId, bizModelId, traceInfoParam);
        List<FieldInfo> fields = getFields(modelId, bizModelId);
        Map<String, String> fieldNumberMap = fields.stream().collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, FieldInfo::getNumber, (e1, e2) -> e2));
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if(CollectionUtils.isNotEmpty(datas)) {
            initRequestRows(request, bizModel, fieldNumberMap, datas);
            EmrModelSaveServiceHelper.upsert(request);
        }
    }

    /**
     * Shared by operateData and upsertData so every save carries the trace info and has unified
     * row meta switched off.
     */
    private static EmrModelCUDRequest createEmrModelCUDRequest(long modelId, long bizModelId, TraceInfoParam traceInfoParam) {
        EmrModelCUDRequest request = new EmrModelCUDRequest(modelId, bizModelId);
        request.setUnifiedRowMeta(false);
        request.setTraceInfo(traceInfoParam);
        return request;
    }

    /**
     * Delete rows keep their key fields and set value fields to null: for multi models every
     * non-unique field, for other models every field except pkid. The row key then moves to
     * EPDMConstant.PK_KEYS[0] for non-multi models and is dropped for multi models.
     */
    protected static void initDeleteRequestRows(EmrModelCUDRequest request, BizModelBean bizModel, List<FieldInfo> fields, Map<String, String> fieldNumberMap, List<Map<String, Object>> datas) {
        if(CollectionUtils.isNotEmpty(datas)) {
            List<String> metricFields = Collections.emptyList();
            if(bizModel.isMultiModel()) {
                metricFields = fields.stream().filter(e -> !e.isUnique()).map(FieldInfo::getNumber).collect(Collectors.toList());
            } else {
                metricFields = fields.stream().map(FieldInfo::getNumber).filter(e -> !DB_PKID.equals(e)).collect(Collectors.toList());
            }
            for(Map<String, Object> data : datas) {
                Map<String, Object> resultMap = new HashMap<>(fieldNumberMap.size());
                for(Map.Entry<String, Object> kv : data.entrySet()) {
                    // Restores the model's field number, e.g. key "entity" becomes "Entity" when a
                    // field with that number exists.
                    resultMap.put(fieldNumberMap.getOrDefault(kv.getKey(), kv.getKey()), kv.getValue());
                }
                for(String field : metricFields) {
                    // Overrides with null any value the caller sent for these fields.
                    resultMap.put(field, null);
                }

                // pkid is always removed from the row map; multi-model rows are sent without it.
                Object pkid = resultMap.remove(DB_PKID);
                if(!bizModel.isMultiModel() && pkid != null) {
                    resultMap.put(EPDMConstant.PK_KEYS[0], pkid);
                }
                request.add(resultMap);
            }
        }
    }

    /**
     * Same key mapping and pkid handling as initDeleteRequestRows, but row values are sent as
     * given.
     */
    private static void initRequestRows(EmrModelCUDRequest request, BizModelBean bizModel, Map<String, String> fieldNumberMap, List<Map<String, Object>> datas) {
        if(CollectionUtils.isNotEmpty(datas)) {
            for(Map<String, Object> data : datas) {
                Map<String, Object> resultMap = new HashMap<>(fieldNumberMap.size());
                for(Map.Entry<String, Object> kv : data.entrySet()) {
                    resultMap.put(fieldNumberMap.getOrDefault(kv.getKey(), kv.getKey()), kv.getValue());
                }
                Object pkid = resultMap.remove(DB_PKID);
                if(!bizModel.isMultiModel() && pkid != null) {
                    resultMap.put(EPDMConstant.PK_KEYS[0], pkid);
                }
                request.add(resultMap);
            }
        }
    }

    /**
     * 校验一行数据是否可以操作
     *
     * @return 错误信息
     */
    public static String checkAdjustDataList(List<Tuple<MemberBean, MemberBean, MemberBean>> entityYearPeriodTupleList, DataLockResult dataLockResult) {
        // Returns the localized message for the first locked triple, so later triples are not
        // checked; it returns null when none is locked or the list is empty.
        for (Tuple<MemberBean, MemberBean, MemberBean> tuple : entityYearPeriodTupleList) {
            //实体成员、财年成员、期间成员
            MemberBean entityMember = tuple.p1;
            MemberBean yearMember = tuple.p2;
            MemberBean periodMember = tuple.p3;
            // 检查数据是否被锁定
            if (dataLockResult.check(yearMember.getId(), periodMember.getId(), entityMember.getId())) {
                // check takes year, period and entity ids in that order, while the message lists
                // entity, year and period names.
                return String.format(
                        ResManager.loadKDString("主体：%1$s，财年：%2$s，期间：%3$s已经被锁定。",
                                "DataAdjustHelper_9", "epm-emr-business"), entityMember.getName(), yearMember.getName(), periodMember.getName());
            }
        }

        return null;
    }


    /**
     * Collects the distinct year and period ids and groups entity ids by their dimension id, then
     * fetches the lock data in a single call.
     */
    public static DataLockResult getDataLockResult(Long modelId, Long domainId, List<Tuple<MemberBean, MemberBean, MemberBean>> entityYearPeriodTupleList) {
        Set<Long> fyIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Map<Long, Set<Long>> mainDimIdToEntityIdMap = new HashMap<>(16);
        for (Tuple<MemberBean, MemberBean, MemberBean> tuple : entityYearPeriodTupleList) {
            //实体成员、财年成员、期间成员
            MemberBean entityMember = tuple.p1;
            // Entity ids are grouped per dimension because a model may have several entity
            // dimensions, and each group is added separately through addOrgIds.
            mainDimIdToEntityIdMap.computeIfAbsent(entityMember.getDimensionId(), k -> new HashSet<>(16)).add(entityMember.getId());
            MemberBean yearMember = tuple.p2;
            fyIds.add(yearMember.getId());
            MemberBean periodMember = tuple.p3;
            periodIds.add(periodMember.getId());
        }
        DataLockDto param = new DataLockDto(modelId, domainId);
        param.setFyIds(fyIds);
        param.setPeriodIds(periodIds);
        mainDimIdToEntityIdMap.forEach(param::addOrgIds);

        // 查询锁定数据
        return DataLockServiceHelper.getLockData(param);
    }


    /**
     * Builds one (entity, year, period) triple per row and entity dimension. It needs exactly one
     * year dimension, exactly one period dimension and at least one entity dimension, otherwise it
     * returns an empty list. Rows lacking any of the three numbers, or whose members are not in
     * the domain, are skipped.
     */
    public static List<Tuple<MemberBean, MemberBean, MemberBean>> getEntityYearPeriodTupleList(Long modelId, Long domainId, List<Map<String, Object>> adjustDataList) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelDomainBean bizModelDomain = emrModelCache.getBizModelDomainById(domainId);
        List<DimensionBean> EntityDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Entity);
        List<DimensionBean> YearDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Year);
        List<DimensionBean> PeriodDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Period);
        if (CollectionUtils.isEmpty(EntityDimensionList)
                || CollectionUtils.isEmpty(YearDimensionList)
                || CollectionUtils.isEmpty(PeriodDimensionList)
                || YearDimensionList.size() != 1
                || PeriodDimensionList.size() != 1) {
            return Collections.emptyList();
        }
        //年、期间、只能维护一个
        DimensionBean yearDim = YearDimensionList.get(0);
        DimensionBean periodDim = PeriodDimensionList.get(0);
        String yearDimKey = yearDim.getNumber().toLowerCase(Locale.ENGLISH);
        String periodDimKey = periodDim.getNumber().toLowerCase(Locale.ENGLISH);
        List<Tuple<MemberBean, MemberBean, MemberBean>> entityYearPeriodTupleList = new ArrayList<>(10);
        for (Map<String, Object> adjustData : adjustDataList) {
            for (DimensionBean entityDim : EntityDimensionList) {
                // Row values are read by lower-case dimension number and cast to String, so these
                // values must be strings.
                String entityMemNum = (String) adjustData.get(entityDim.getNumber().toLowerCase(Locale.ENGLISH));
                String yearMemNum = (String) adjustData.get(yearDimKey);
                String periodMemNum = (String) adjustData.get(periodDimKey);
                if (entityMemNum == null || yearMemNum == null || periodMemNum == null) {
                    continue;
                }
                MemberBean entityMember = bizModelDomain.getMember(entityDim.getId(),  entityMemNum);
                MemberBean yearMember = bizModelDomain.getMember(yearDim.getId(),  yearMemNum);
                MemberBean periodMember = bizModelDomain.getMember(periodDim.getId(),  periodMemNum);
                if (entityMember == null || yearMember == null || periodMember == null) {
                    continue;
                }
                entityYearPeriodTupleList.add(Tuple.create(entityMember, yearMember, periodMember));
            }
        }
        return entityYearPeriodTupleList;
    }

    /**
     * Before stored keys are looked up, only rows whose mark maps to INPUT or ADJUST are kept.
     */
    public static Map<String, Long> getUniqueDbDataKeysForPlugin(long modelId, long bizModelId, List<FieldInfo> uniqueFields, List<Map<String, Object>> mapList) {
        if(CollectionUtils.isEmpty(uniqueFields) || CollectionUtils.isEmpty(mapList)){
            return Collections.emptyMap();
        }
        // 只保留录入或调整标记的数据
        List<Map<String, Object>> list = mapList.stream().filter(e -> {
            DataAdjustMarkEnum mark = DataAdjustMarkEnum.getMarkByValue(e.get(MARK));
            return DataAdjustMarkEnum.INPUT == mark || DataAdjustMarkEnum.ADJUST == mark;
        }).collect(Collectors.toList());
        return getUniqueDbDataKeys(modelId, bizModelId, uniqueFields, list);

    }

    /**
     * Finds the stored rows whose unique fields match the values in mapList and maps each one's
     * getDbDataKey to its pkid. Every field gets its own in-set, so the result may hold keys for
     * value combinations that no single input row has.
     */
    public static Map<String, Long> getUniqueDbDataKeys(long modelId, long bizModelId, List<FieldInfo> uniqueFields, List<Map<String, Object>> mapList) {
        if(CollectionUtils.isEmpty(uniqueFields) || CollectionUtils.isEmpty(mapList)){
            return Collections.emptyMap();
        }
        boolean isMultiCube = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiModel();
        Map<String, Set<Object>> paramMap = new HashMap<>(16);
        for (Map<String, Object> data : mapList) {
            for (FieldInfo uniqueField : uniqueFields) {
                Set<Object> paramList = paramMap.computeIfAbsent(uniqueField.getLowerCaseNumber(), k -> new HashSet<>(16));
                // 类型比较特殊，主要是为了去掉空格和Null 的情况，避免增加了无效查询参数
                Object value = data.get(uniqueField.getLowerCaseNumber());
                if (value == null
                        || (DbFieldDateTypeEnum.VARCHAR == uniqueField.getType().getDbFieldDateTypeEnum()
                            && StringUtils.isBlank(value.toString()))
                ) {
                    // Null values, and blank values of varchar fields, are searched as the string
                    // "NULL" in multi models and as the type's default otherwise; e.g. a blank
                    // entity in a multi model adds "NULL" to the entity set.
                    paramList.add(isMultiCube ? "NULL" : uniqueField.getType().getDefValue());
                } else {
                    paramList.add(value);
                }
            }
        }
        // Every field gets a set whenever both inputs are non-empty, so this only guards the
        // query.
        if (paramMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // A datetime set can hold null only through a null type default; such a filter is removed,
        // leaving that field unconstrained.
        uniqueFields.stream().filter(e -> BizModelErDataTypeEnum.DATETIME == e.getType())
                .collect(Collectors.toList())
                .forEach(f -> {
                    if (paramMap.containsKey(f.getLowerCaseNumber()) && paramMap.get(f.getLowerCaseNumber()).contains(null)) {
                        paramMap.remove(f.getLowerCaseNumber());
                    }
                });

        // Permission checking is off and names are rendered, so dimension values come back as
        // "number|name" and getDbDataKey strips the name.
        Pair<List<Map<String, Object>>, Integer> queryData = queryAllData(paramMap, modelId, bizModelId, false);
        // When two stored rows share a key the later one wins.
        return queryData.p1.stream().collect(Collectors.toMap(k -> getDbDataKey(uniqueFields, k), v -> LongUtil.toLong(v.get(DB_PKID)), (v1, v2) -> v2));

    }


    /**
     * 根据指定的字段，获取数据的key，这里返回的是多主体一行一列的key的数据，所以不要使用CTRL_FIELD_实体
     *  注意: 去到维度的所有值，只要实体
     * @param uniqueFields
     * @param data
     * @return
     */
    public static String getDbDataKey(List<FieldInfo> uniqueFields, Map<String, Object> data) {
        // Reads row values by lower-case field number.
        return getDbDataKey(uniqueFields, data, true);
    }
    /**
     * Joins one normalised value per unique field with SystemSeparator.S_SPLIT, in field order.
     * BigDecimals drop trailing zeros without an exponent (1.50 gives "1.5", 100.00 gives "100"),
     * dates use DateTimeUtils.format, and null gives an empty part so every position stays
     * present. Dimension values keep the text before the first pipe, and anything else uses
     * toString.
     */
    public static String getDbDataKey(List<FieldInfo> uniqueFields, Map<String, Object> data, boolean isLowerCase) {
        List<String> unKeys = new ArrayList<>(16);
        for (FieldInfo uniqueField : uniqueFields) {
            Object value = data.get(isLowerCase ? uniqueField.getLowerCaseNumber() : uniqueField.getNumber());
            if (value instanceof BigDecimal) {
                unKeys.add(((BigDecimal) value).stripTrailingZeros().toPlainString());
            } else if (value instanceof Date) {
                unKeys.add(DateTimeUtils.format((Date) value));
            } else if (value == null) {
                // 空值的处理，设置一个空的字符串，因为如果不设置的话，获取key的时候，会出现如：5|2020-03-01| 这种还少了一个字段的key，这个key是不完整的。导致跟DB key匹配不上
                unKeys.add("");
            } else if(IDUtils.isNotNull(uniqueField.getDimId())) {
                // 这里需要注意的就是主体、公司等维度的number是带显示值的,所以需要屏蔽显示值
                unKeys.add(value.toString().split(SPLIT_SYMBOL)[0]);
            } else {
                unKeys.add(value.toString());
            }
        }
        return String.join(SystemSeparator.S_SPLIT.toString(), unKeys);
    }

    /**
     * Works like getDbDataKey, but null or empty values become "" in multi models and the type's
     * default otherwise, and dimension values are not split at the pipe.
     */
    public static String getPluginDataKey(boolean isMultiModel, Map<String, Object> data, List<FieldInfo> uniqueFields) {
        return uniqueFields.stream().map(e -> {
            Object value = data.get(e.getLowerCaseNumber());
            if (value == null || StringUtils.isEmpty(value.toString())) {
                // 如果是多主体，则默认空
                if(isMultiModel) {
                    return "";
                } else {
                    // 找默认值，但是如果没有，也要默认空。根本就不会存在这种空的情况的
                    return Optional.ofNullable(e.getType()).map(BizModelErDataTypeEnum::getDefValue).map(Object::toString).orElse("");
                }
            } else {
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).stripTrailingZeros().toPlainString();
                } else if(value instanceof Date) {
                    return DateTimeUtils.format((Date) value);
                } else {
                    return value.toString();
                }
            }
        }).collect(Collectors.joining(SystemSeparator.S_SPLIT.toString()));
    }

    /**
     * 根据字段编码，返回默认的ctrl字段，一般用于增加控制字段的编码字段
     * 注意：ctrl_field_xxx 都应该用这个方法，不要自己拼接。后期如果要修改，改这个方法就可以了
     */
    public static String getCtrlFieldNumber(String fieldNumber) {
        return PERFIX + fieldNumber;
    }

    /**
     * 去掉ctrl_field_前缀，返回字段编码；没有该前缀时原样返回
     */
    public static String getNumberFromCrtlKey(String ctrlKey) {
        // Takes the text after the last occurrence of the prefix, e.g. "ctrl_field_amount" gives
        // "amount".
        if (ctrlKey.startsWith(PERFIX)) {
            return StringUtils.substringAfterLast(ctrlKey, PERFIX);
        }
        return ctrlKey;
    }



    /**
     * Nets adjustment rows against business rows per unique key and returns (cover rows, add
     * rows). Dynamic digital metric fields are summed with signs, and other metric fields take the
     * template row's value. Cover rows are produced only for multi models; for other models the
     * add row still holds the cover fields. The datas list and the chosen template rows are
     * modified in place.
     */
    public static Pair<List<Map<String, Object>>, List<Map<String, Object>>> getAdjDataListToDb(boolean isAudit, List<FieldInfo> fieldInfos, DataInputAdjustScheme scheme, List<Map<String, Object>> datas, boolean isMultiModel) {
        // Empty inputs or a missing scheme give a pair of two empty immutable lists.
        if(CollectionUtils.isEmpty(datas) || CollectionUtils.isEmpty(fieldInfos) || scheme == null){
            return Pair.onePair(Collections.emptyList(), Collections.emptyList());
        }

        List<FieldInfo> needAddFields = new ArrayList<>(16);
        // 全部覆盖（用当前的覆盖更新原数据）
        List<FieldInfo> coverFields = new ArrayList<>(16);
        // 唯一控制字段。
        List<FieldInfo> uniqueFields = new ArrayList<>(16);

        // Uniqueness and metric status are checked separately, so a field can be both a key field
        // and a value field.
        fieldInfos.forEach(e -> {
            if(e.isUnique()) {
                uniqueFields.add(e);
            }
            if(e.isMetric()) {
                if(e.isDynamic() && e.getType().isDigital()) {
                    needAddFields.add(e);
                } else {
                    coverFields.add(e);
                }
            }
        });

        // Adjust type "2" removes every blank-mark row from the caller's list, so that list must
        // be mutable.
        if("2".equals(scheme.getAdjType())) {
            // 只保留调整写回的
            datas.removeIf(data -> StringUtils.isBlank((String)data.get(MARK)));
        }

        // 分组
        Map<String, List<Map<String, Object>>> keyDataMap = datas.stream().collect(Collectors.groupingBy(k -> getDbDataKey(uniqueFields, k)));

        // Rows are grouped by getDbDataKey over the unique fields, and each group yields at most
        // one add row and one cover row, which sets the capacities.
        List<Map<String, Object>> addResult = new ArrayList<>(keyDataMap.size());
        List<Map<String, Object>> coverResult = new ArrayList<>(keyDataMap.size());
        for(Map.Entry<String, List<Map<String, Object>>> kv : keyDataMap.entrySet()) {

            // 有上报数据的时候，取第一个上报的数据
            Optional<Map<String, Object>> templateOptional = kv.getValue().stream().filter(e -> StringUtils.isNotBlank((String)e.get(MARK))).findFirst();
            // 如果没有找到，则找业务数据
            if(! templateOptional.isPresent()) {
                // The template is the first marked row, or failing that the first unmarked row;
                // groupingBy never creates an empty group, so the get below always finds one.
                templateOptional = kv.getValue().stream().filter(e -> StringUtils.isBlank((String)e.get(MARK))).findFirst();
            }
            // 当前key至少要存在一个
            Map<String, Object> addTemplate = templateOptional.get();
            // Running sums per lower-case field number, each starting at zero.
            Map<String, BigDecimal> fieldAddMap = new HashMap<>(needAddFields.size());
            for(Map<String, Object> row : kv.getValue()) {
                // 没有标记的为业务数据
                boolean isNeedWf = StringUtils.isBlank((String)row.get(MARK));
                for(FieldInfo field : needAddFields) {
                    // Values of summed fields must be BigDecimal or null, and null counts as zero.
                    BigDecimal value = (BigDecimal)row.get(field.getLowerCaseNumber());
                    if(value == null) {
                        value = BigDecimal.ZERO;
                    }
                    // 业务数据且审批通过，或非业务数据且未通过时，数据的值取反
                    value = (isNeedWf && isAudit) || (!isNeedWf && !isAudit) ? value.negate() : value;
                    // When audited, business rows subtract and marked rows add; when not audited,
                    // marked rows subtract and business rows add. E.g. audited, business 100 and
                    // adjustment 120 give -100 + 120 = 20; not audited, the same rows give 100 -
                    // 120 = -20.
                    BigDecimal count = fieldAddMap.computeIfAbsent(field.getLowerCaseNumber(), k -> BigDecimal.ZERO);
                    fieldAddMap.put(field.getLowerCaseNumber(), count.add(value));
                }
            }
            // The template row itself loses its mark and receives the sums, so the caller's row is
            // changed.
            addTemplate.remove(MARK);
            addTemplate.putAll(fieldAddMap);


            // 如果是多主体，则对覆盖字段单独生成一份数据，累加字段与覆盖字段分开写入
            if(isMultiModel) {
                // Copied before fields are removed, so the cover row keeps the overwrite values
                // and the add row keeps only the sums; both keep the key fields and any other
                // keys.
                Map<String, Object> coverTemplate = new HashMap<>(addTemplate);
                coverFields.forEach(e -> addTemplate.remove(e.getLowerCaseNumber()));
                needAddFields.forEach(e -> coverTemplate.remove(e.getLowerCaseNumber()));
                // No cover row is emitted when there are no cover fields.
                if(CollectionUtils.isNotEmpty(coverFields)) {
                    coverResult.add(coverTemplate);
                }
            }
            // With no summed fields no add row is emitted, so for non-multi models such a group
            // produces nothing.
            if(CollectionUtils.isNotEmpty(needAddFields)) {
                addResult.add(addTemplate);
            }
        }
        // Cover rows come first in the pair and add rows second.
        return Pair.onePair(coverResult, addResult);
    }

}
