/*
 * Turns data query parameters (a model id, a business model id and the members selected per field)
 * into checked, member-expanded and permission-filtered inputs for the data query.
 * getAnalysisFieldItems builds the list of dimension-backed fields that check,
 * getValidDataQueryParams, getParams and getNewVersionParams all walk, so its order and must-input
 * flags decide validation order and the order of rebuilt field maps. getDimSimpleItem and
 * getDimSimpleItemByIds expand selected members through range items and pass their ids to
 * DataQueryPermHelper for permission filtering. getParams runs check first and then hands off to
 * the relation or multi-model helper. The class keeps no state beyond a logger; model, member and
 * enum data come from the epbs cache helpers.
 */
package kd.epm.emr.business.analysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.base.MemberResultTypeEnum;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfoEx;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.MemberResult;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisFieldItem;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.member.range.strategy.SimpleItem;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

public class DataQueryHelper {
    private static final Log log = LogFactory.getLog(DataQueryHelper.class);

    /**
     * Converts a QFilter tree into an EPDMFilter, keeping the property, compare operator and value
     * of the root. Nests are converted recursively, but only nests flagged as AND are attached to
     * the result; other nests are not added.
     */
    public static EPDMFilter toEPDMFilter(final QFilter qFilter) {
        String realProperty = qFilter.getProperty();
        Object s = qFilter.getValue();
        EPDMFilter filter = new EPDMFilter(realProperty, qFilter.getCP(), s);

        // 嵌套条件
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);

        // Each AND nest may carry its own nests, which the recursive call walks the same way.
        List<QFilter.QFilterNest> andNests = nests.stream()
                .filter(nest -> nest.isAnd()).collect(Collectors.toList());
        for (QFilter.QFilterNest andNest : andNests) {
            filter.and(toEPDMFilter(andNest.getFilter()));
        }

        return filter;
    }

    /**
     * 根据值的类型匹配字段类型
     *
     * @param value
     * @return
     */
    public static String matchType(Object value) {
        // Falls back to "text" for null and for any unmatched type, so a Long or a Double also
        // maps to "text", because only Integer is tested among the integral types.
        String type = "text";
        if (value instanceof BigDecimal) {
            type = "decimal";
        } else if (value instanceof Date) {
            type = "date";
        } else if (value instanceof Integer) {
            type = "integer";
        }
        return type;
    }


    /**
     * Returns the business model's fields in display order. Built-in fields come first, sorted by
     * dseq, then extension fields sorted by dseq. An invalid model or business model id yields an
     * empty list rather than an exception.
     */
    public static List<IBizModelDim> getSortedBizModelDims(Long modelId, Long bizModelId) {
        List<IBizModelDim> bizModelDimList = new ArrayList<>(1);
        if (!LongUtil.isvalidLong(modelId)) {
            return bizModelDimList;
        }
        if (!LongUtil.isvalidLong(bizModelId)) {
            return bizModelDimList;
        }
        // No null check follows, so the model cache and the business model must exist for valid
        // ids.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId.longValue());
        //业务模型
        BizModelBean bizModel = epbsModelCache.getBizModelById(bizModelId);
        Collection<IBizModelDim> fields = bizModel.getBizModelDimCollection(true); // 自带字段
        bizModelDimList = fields.stream().sorted(Comparator.comparing(IBizModelDim::getDseq)).collect(Collectors.toList());

        Collection<IBizModelDim> exfields = bizModel.getBizModelDimCollection(false); // 扩展字段
        exfields = exfields.stream().sorted(Comparator.comparing(IBizModelDim::getDseq)).collect(Collectors.toList());

        // An extension field whose id already appears among the built-in fields is skipped, so
        // each id appears at most once and the built-in entry wins.
        for (IBizModelDim bizModelDim : exfields) {
            IBizModelDim find = bizModelDimList.stream().filter(m -> m.getId().equals(bizModelDim.getId())).findFirst().orElse(null);
            if (find == null) {
                bizModelDimList.add(bizModelDim);
            }
        }

        return bizModelDimList;
    }


    /**
     * 根据模型和业务模型，获取查询区域的字段信息
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static List<AnalysisFieldItem> getAnalysisFieldItems(Long modelId, Long bizModelId) {
        List<AnalysisFieldItem> list = new ArrayList<>(1);
        if (!LongUtil.isvalidLong(modelId)) {
            return list;
        }
        if (!LongUtil.isvalidLong(bizModelId)) {
            return list;
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId.longValue());
        //业务模型
        BizModelBean bizModel = epbsModelCache.getBizModelById(bizModelId);
        Collection<IBizModelDim> fields = bizModel.getBizModelDimCollection(true); // 自带字段
        fields = fields.stream().sorted(Comparator.comparing(IBizModelDim::getDseq)).collect(Collectors.toList());

        list = new ArrayList<>(fields.size());
        for (IBizModelDim bizModelDim : fields) {
            boolean isMustInput = false;
            if (bizModelDim.getDimensionBean() != null){
                if(bizModelDim.isFromDomain()){
                    isMustInput = true;
                }
                // The last argument is always true here, since the enclosing check already
                // requires a dimension bean.
                list.add(new AnalysisFieldItem(bizModelDim.getId(), bizModelDim.getNumber(), bizModelDim.getNameString(), isMustInput, bizModelDim.getDimensionBean() != null));
            }
        }
        Collection<IBizModelDim> exfields = bizModel.getBizModelDimCollection(false); // 扩展字段

        for (IBizModelDim bizModelDim : exfields) {
            boolean isMustInput = false;
            if (bizModelDim.getDimensionBean() != null) {
                // The duplicate test compares by field id, so an extension field that shadows a
                // built-in dimension field keeps the built-in field's must-input flag.
                AnalysisFieldItem find = list.stream().filter(m -> bizModelDim.getId().equals(m.getFieldId())).findFirst().orElse(null);
                if (find == null) {
                    list.add(new AnalysisFieldItem(bizModelDim.getId(), bizModelDim.getNumber(), bizModelDim.getNameString(), isMustInput, bizModelDim.getDimensionBean() != null));
                }
            }
        }


        return list;
    }

    /**
     * Validates a query in a fixed order and throws a KDBizException with a localized message at
     * the first failure: null query, invalid or unknown model, invalid or unknown business model,
     * null field map, then each must-input field. The order matters because each later step uses
     * the ids checked before it.
     */
    public static void check(EmrDataQueryParams query) {
        if (query == null) {
            throw new KDBizException(ResManager.loadKDString("查询参数为空。", "DataQueryAnalysisHelper_0", "epm-emr-business", new Object[0]));
        }
        Long modelId = query.getModelId();
        if (!LongUtil.isvalidLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DataQueryAnalysisHelper_1", "epm-emr-business", new Object[0]));
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        if (modelCache == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DataQueryAnalysisHelper_1", "epm-emr-business", new Object[0]));
        }
        Long bizModelId = query.getBizModelId();
        if (!LongUtil.isvalidLong(bizModelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择数据模型。", "DataQueryAnalysisHelper_2", "epm-emr-business", new Object[0]));
        }
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
        if (bizModelBean == null) {
            throw new KDBizException(ResManager.loadKDString("请选择数据模型。", "DataQueryAnalysisHelper_2", "epm-emr-business", new Object[0]));
        }
        if (query.getFieldMap() == null) {
            throw new KDBizException(ResManager.loadKDString("查询的字段参数为空。", "DataQueryAnalysisHelper_3", "epm-emr-business", new Object[0]));
        }
        //检查必填字段
        List<AnalysisFieldItem> analysisFieldItems = DataQueryHelper.getAnalysisFieldItems(modelId, bizModelId);
        // A must-input field fails when the field map has no entry for it, or when the entry's
        // member list is null or empty. The message uses the dimension name when the business
        // model can resolve the field, and otherwise the field id as text.
        for (AnalysisFieldItem field : analysisFieldItems) {
            boolean isMust = field.isMust();
            if (isMust) {
                boolean isTips = false;
                AnalysisSelectedItem selectedItem = query.getFieldMap().get(field.getFieldId());
                if (selectedItem == null || selectedItem.getMembers() == null || selectedItem.getMembers().size() == 0) {
                    isTips = true;
                }
                if (isTips) {
                    String fieldName = field.getFieldId().toString();
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field.getFieldId());
                    if (bizModelDim != null) {
                        fieldName = bizModelDim.getNameString();
                    }
                    throw new KDBizException(ResManager.loadKDString("“%s”不能为空，请选择。", "DataQueryAnalysisHelper_4", "epm-emr-business", fieldName));
                }
            }
        }
    }

    /**
     * 获取有效的查询参数对象
     * <p>
     * 去掉数据权限无效的维度成员
     *
     * @param query
     * @return
     */
    public static EmrDataQueryParams getValidDataQueryParams(EmrDataQueryParams query) {
        if (query == null) {
            return null;
        }
        EmrDataQueryParams newQueryParams = new EmrDataQueryParams();
        Long modelId = query.getModelId();
        if (!LongUtil.isvalidLong(modelId)) {
            return newQueryParams;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        if (modelCache == null) {
            return newQueryParams;
        }
        // 有效体系
        newQueryParams.setModelId(modelId);
        BizModelBean bizModelBean = AdanalyticsModelHelper.getBizModel(modelId, query.getBizModelId());
        if (bizModelBean == null) {
            return newQueryParams;
        }
        // From here on the query's field map must not be null, since its size and entries are read
        // directly.
        Map<Long, AnalysisSelectedItem> newfieldMap = new LinkedHashMap<>(query.getFieldMap().size());

        List<AnalysisFieldItem> analysisFieldItems = DataQueryHelper.getAnalysisFieldItems(modelId, bizModelBean.getId());
        // The loop follows the getAnalysisFieldItems order, so the rebuilt map is ordered built-in
        // then extension. Fields that the query did not select are dropped, not carried over with
        // empty lists.
        for (AnalysisFieldItem field : analysisFieldItems) {
            AnalysisSelectedItem selectedItem = query.getFieldMap().get(field.getFieldId());
            if (selectedItem == null) {
                continue;
            }
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field.getFieldId());
            if (bizModelDim == null) {
                continue;
            }
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            if (dimensionBean != null) {
                List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(query.getModelId(), dimensionBean.getNumber(), selectedItem.getMembers());
                newfieldMap.put(bizModelDim.getId(), new AnalysisSelectedItem(validMembeList));
            }
        }
        newQueryParams.setFieldMap(newfieldMap);
        // The same rebuilt map is set on both objects, so a later change through either one is
        // seen by the other.
        query.setFieldMap(newfieldMap);

        return query;
    }

    /**
     * 获取查询参数对象
     *
     * @param query
     * @return
     */
    public static IParamInfo getParams(EmrDataQueryParams query) {
        if (query == null) {
            return null;
        }
        check(query);
        //业务模型
        BizModelBean bizModelById = EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId());
        // 获取查询维度
        List<AnalysisFieldItem> analysisFieldItems = DataQueryHelper.getAnalysisFieldItems(query.getModelId(), query.getBizModelId());

        if(bizModelById.isRelationModelOrExtMultiModel()){
            return DataQueryRelationHelper.getParam(query);
        }

        return DataQueryMutilHelper.getParam(query, analysisFieldItems);
    }

    /**
     * 补全维度成员参数
     *
     * @param query
     * @return
     */
    public static EmrDataQueryParams getNewVersionParams(EmrDataQueryParams query) {
        if (query == null) {
            return null;
        }
        if (StringUtils.isEmpty(query.getDynamicDimStr())) {
            return query;
        }
        try {
            List<AnalysisFieldItem> analysisFieldItems = DataQueryHelper.getAnalysisFieldItems(query.getModelId(), query.getBizModelId());
            // With no dimension fields, the existing field map is left in place rather than
            // replaced by an empty one.
            if(analysisFieldItems.size()==0){
                return query;
            }
            String dimsvalue = query.getDynamicDimStr();
            JSONObject jsonObject = null;
            if (StringUtils.isNotEmpty(dimsvalue)) {
                jsonObject = JSON.parseObject(dimsvalue);
            }
            if (jsonObject == null) {
                return query;
            }
            Map<Long, AnalysisSelectedItem> fieldMap = new LinkedHashMap<>(analysisFieldItems.size());
            BizModelBean bizModel = EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId());
            for (AnalysisFieldItem field : analysisFieldItems) {
                IBizModelDim bizModelDim = bizModel.getBizModelDim(field.getFieldId());
                if (bizModelDim != null && bizModelDim.getDimensionBean() != null) {
                    EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(query.getModelId(), bizModelDim.getDimensionBean().getId());
                    Object memberListStrObj = jsonObject.get(bizModelDim.getNumber());
                    if (memberListStrObj != null) {
                        // The value is read back as text and parsed again, so it may be either an
                        // embedded array or a string holding one.
                        JSONArray jsonArray = JSONArray.parseArray(memberListStrObj.toString());
                        List<EmrDefaultDimMember> members = new ArrayList<>(jsonArray.size());
                        for (Object jsonObj : jsonArray) {
                            // Entries that are not JSON objects are skipped, as are ids that the
                            // member cache cannot resolve, so the member list can be shorter than
                            // the JSON array.
                            if (jsonObj instanceof JSONObject) {
                                JSONObject memberJsonObj = (JSONObject) jsonObj;
                                Long memberId = memberJsonObj.getLong("id");
                                Integer scope = memberJsonObj.getInteger("scope");
                                MemberBean memberBean = epbsMemberCache.getMember(memberId);
                                if (memberBean != null) {
                                    ViewBean viewBean = null;
                                    // A failed view lookup is only logged; the member is still
                                    // added, with an empty view number.
                                    try {
                                        viewBean = EpbsModelCacheHelper.get(query.getModelId()).getViewById(memberBean.getViewId());
                                    } catch (Exception ex) {
                                        log.error("not find viewBean", ex);
                                    }
                                    // The parent number is empty for a root member, one with no
                                    // parent.
                                    EmrDefaultDimMember member = new EmrDefaultDimMember(memberBean.getId(), memberBean.getName().getLocaleValue(), memberBean.getNumber(),
                                            scope, memberBean.getViewId(), viewBean == null ? "" : viewBean.getNumber(),memberBean.getParent()==null?"":memberBean.getParent().getNumber());
                                    members.add(member);
                                }
                            }
                        }
                        fieldMap.put(bizModelDim.getId(), new AnalysisSelectedItem(members));
                    }
                }
            }
            query.setFieldMap(fieldMap);
        } catch (Exception ex) {
            log.error("getNewVersionParams fail", ex);
        }
        return query;
    }

    /**
     * Builds a one-line description of a model request for logging. Null ids and configs print as
     * "null", and the config, selects and session print as JSON. Filters are printed only when
     * present, through their toString, and are cut to 5000 characters plus "..."; a 6000-character
     * filter text prints its first 5000 characters followed by "...".
     */
    public static String getEmrModelRequestString(EmrModelRequest emrModelRequest) {
        StringBuilder sb = new StringBuilder("EmrModelRequest{");
        try {
            sb.append("modelId=").append(emrModelRequest.getModelId() != null ? emrModelRequest.getModelId() : "null");
            sb.append(", top=").append(emrModelRequest.getTop());
            sb.append(", bizModelId=").append(emrModelRequest.getBizModelId() != null ? emrModelRequest.getBizModelId() : "null");
            sb.append(", mddCfg=").append(emrModelRequest.getMddCfg() != null ? JSON.toJSONString(emrModelRequest.getMddCfg()) : "null");
            sb.append(", selects=").append(emrModelRequest.getSelects() != null ? JSON.toJSONString(emrModelRequest.getSelects()) : "null");
            sb.append(", session=").append(emrModelRequest.getSession() != null ? JSON.toJSONString(emrModelRequest.getSession()) : "null");

            sb.append(", weakCache=").append(emrModelRequest.isWeakCache());
            // 过滤条件过长时截断
            if (emrModelRequest.getFilters() != null) {
                String json = emrModelRequest.getFilters().toString();
                if (json.length() > 5000) {
                    json = json.substring(0, 5000) + "...";
                }
                sb.append(", filters=").append(json);
            }

            sb.append("}");
        } catch (Exception ex) {
            log.error("emr getEmrModelRequestString fail", ex);
        }

        return sb.toString();
    }

    /**
     * Convenience overload with both the dynamic-calc filtering flag and the exclusion flag turned
     * off.
     */
    public static MemberResult getDimSimpleItem(Long modelId, IBizModelDim bizModelDim, List<EmrDefaultDimMember> selectedItems) {
        return getDimSimpleItem(modelId, bizModelDim, selectedItems, false, false);
    }

    /**
     * 一个维度取了其中的多个成员返回
     *
     * @param modelId
     * @param selectedItems
     * @return 返回的是成员的number哦
     */
    public static MemberResult getDimSimpleItem(Long modelId, IBizModelDim bizModelDim, List<EmrDefaultDimMember> selectedItems, boolean needFiltered, boolean excludeDynaData) {
        if (bizModelDim.getDimensionBean() == null) {
            return new MemberResult();
        }
        DimensionBean dimensionBean = bizModelDim.getDimensionBean();
        Boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
        // The dynamic-calc test reads the business model field's storage type, not the storage
        // type of individual members.
        Boolean isDynamicCalc = bizModelDim.getBizModelStorageType() == BizModelStorageTypeEnum.DYNAMIC_CALC;
        Set<String> numbers = new HashSet<>(1);
        if (selectedItems.size() > 0) {
            List<SimpleItem> simpleItems = new ArrayList<>(1);
            for (EmrDefaultDimMember dimMember : selectedItems) {
                MemberRangeItem rangeItem = SpreadMemberHelper.getMemberRangeItem(dimensionBean.getNumber(), dimMember, modelId);
                // Each selection is expanded by its range, for example a member together with its
                // descendants, and in a currency dimension the member numbered "DC" is always left
                // out.
                rangeItem.matchItems(m -> {
                    // 货币维度处理，统一不要是DC
                    if (isCurrency && "DC".equals(m.getNumber())) {
                        return;
                    }
                    simpleItems.add(m);
                });
            }

            // Only a dynamic-calc field asked to filter takes this path. If filtering leaves
            // nothing, the result is an empty set typed DYNAMIC_CALC, so callers can tell it apart
            // from an empty Normal result caused by missing permission.
            if (needFiltered && isDynamicCalc) {
                List<SimpleItem> filterMember = filterMemberByItem(modelId, dimensionBean, simpleItems, excludeDynaData);
                if (filterMember.size() == 0) {
                    return new MemberResult(new HashSet(1), MemberResultTypeEnum.DYNAMIC_CALC);
                }
                Set<String> memberNumebrs = getPermMembers(modelId, dimensionBean.getNumber(), filterMember, bizModelDim.isFromFieldManager());
                return new MemberResult(memberNumebrs, MemberResultTypeEnum.Normal);
            }

            numbers = getPermMembers(modelId, dimensionBean.getNumber(), simpleItems, bizModelDim.isFromFieldManager());
            return new MemberResult(numbers, MemberResultTypeEnum.Normal);
        }

        // 数据查询是针对业务模型的成员取了模型的权限做过滤
        boolean hadAllPerm = bizModelDim.isFromFieldManager() || DataQueryPermHelper.checkHadAllPerm(modelId, dimensionBean.getNumber());
        if (hadAllPerm && bizModelDim.getBizModelBean().isRelationModel()) {
            return new MemberResult(new HashSet(1), MemberResultTypeEnum.ALL);
        }
        if (hadAllPerm && isDynamicCalc) {
            return new MemberResult(new HashSet(1), MemberResultTypeEnum.ALL);
        }

        // Fully permitted fields on ordinary models still list every member, through a permission
        // pass that is skipped for field-manager fields.
        List<MemberBean> memberBeans = bizModelDim.getMembers();
        numbers = getPermMembersByMember(modelId, dimensionBean.getNumber(), memberBeans, bizModelDim.isFromFieldManager());
        return new MemberResult(numbers, MemberResultTypeEnum.Normal);
    }

    /**
     * Filters expanded members against the member cache. When excludeDynaData is false every item
     * is kept unless the cache lookup throws. When it is true, only items found in the cache whose
     * storage type differs from the dynamic-calc value are kept. Any lookup exception drops that
     * item instead of failing the query.
     */
    protected static List<SimpleItem> filterMemberByItem(Long modelId, DimensionBean dimensionBean, List<SimpleItem> simpleItems, boolean excludeDynaData) {
        String dynamicCalcValue = MemberStorageTypeEnum.DYNAMIC_CALC.getValue();

        return simpleItems.stream()
                .filter(item -> {
                    try {
                        MemberBean bean = EpbsMemberCacheHelper.get(modelId, dimensionBean.getId()).getMember(Long.valueOf(item.getId()));
                        Boolean isMemberDynCalc = bean != null ? !dynamicCalcValue.equals(bean.getStorageType()) : false;
                        return !excludeDynaData || (isMemberDynCalc);
                    } catch (Exception e) {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * 仅获取有权限的成员集合
     *
     * @param modelId
     * @param dimNumber
     * @param simpleItems
     * @return
     */
    protected static Set<String> getPermMembers(Long modelId, String dimNumber, List<SimpleItem> simpleItems, boolean isAddField) {
        if (isAddField) {
            return simpleItems.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
        }

        Set<String> numbers = new HashSet<>(simpleItems.size());

        Set<Long> memberIds = simpleItems.stream().map(m -> m.getId()).collect(Collectors.toSet());

        // A single permission call is made for the whole id set instead of one call per member.
        Set<Long> permMembIds = DataQueryPermHelper.getPermMemberIds(modelId, dimNumber, memberIds);

        // No permitted ids means an empty result, with no pass over the items.
        if (permMembIds.size() == 0) {
            return numbers;
        }
        for (SimpleItem simpleItem : simpleItems) {
            if (permMembIds.contains(simpleItem.getId())) {
                numbers.add(simpleItem.getNumber());
            }
        }
        return numbers;
    }

    /**
     * Same rule as getPermMembers, applied to member beans instead of range items: all numbers
     * when isAddField is true, otherwise only the numbers of permitted ids.
     */
    protected static Set<String> getPermMembersByMember(Long modelId, String dimNumber, List<MemberBean> simpleItems, boolean isAddField) {
        if (isAddField) {
            return simpleItems.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
        }

        Set<String> numbers = new HashSet<>(simpleItems.size());

        Set<Long> memberIds = simpleItems.stream().map(m -> m.getId()).collect(Collectors.toSet());

        Set<Long> permMembIds = DataQueryPermHelper.getPermMemberIds(modelId, dimNumber, memberIds);

        if (permMembIds.size() == 0) {
            return numbers;
        }
        for (MemberBean simpleItem : simpleItems) {
            if (permMembIds.contains(simpleItem.getId())) {
                numbers.add(simpleItem.getNumber());
            }
        }
        return numbers;
    }


    /**
     * Id-based counterpart of getDimSimpleItem: it expands selections the same way, including
     * leaving out "DC" in a currency dimension, or takes every member of the field when nothing is
     * selected. Ids are then filtered by permission unless the field comes from the field manager.
     * It never returns an ALL marker, so an empty set means no member is available, and a field
     * without a dimension yields an empty set.
     */
    public static Set<Long> getDimSimpleItemByIds(Long modelId, IBizModelDim bizModelDim, List<EmrDefaultDimMember> selectedItems) {
        if (bizModelDim.getDimensionBean() == null) {
            return new HashSet<>(1);
        }
        DimensionBean dimensionBean = bizModelDim.getDimensionBean();
        Boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency;

        Set<Long> memberIds = new HashSet<>(1);
        if (selectedItems.size() > 0) {
            List<SimpleItem> simpleItems = new ArrayList<>(1);
            for (EmrDefaultDimMember dimMember : selectedItems) {
                MemberRangeItem rangeItem = SpreadMemberHelper.getMemberRangeItem(dimensionBean.getNumber(), dimMember, modelId);
                rangeItem.matchItems(m -> {
                    // 货币维度处理，统一不要是DC
                    if (isCurrency && "DC".equals(m.getNumber())) {
                        return;
                    }
                    simpleItems.add(m);
                });
            }
            memberIds = simpleItems.stream().map(m -> m.getId()).collect(Collectors.toSet());
        } else {
            List<MemberBean> memberBeans = bizModelDim.getMembers();
            memberIds = memberBeans.stream().map(m -> m.getId()).collect(Collectors.toSet());
        }

        boolean isFilterPerm = true;
        if (bizModelDim.isFromFieldManager()) {
            isFilterPerm = false;
        }

        if (isFilterPerm) {
            // The permitted ids are copied into a new set before being returned.
            return DataQueryPermHelper.getPermMemberIds(modelId, dimensionBean.getNumber(), memberIds).stream().collect(Collectors.toSet());
        }
        return memberIds;
    }

    /**
     * 按照表头组装数据，例如，维度值，则返回维度信息，若为枚举则返回枚举值
     *
     * @param modelId
     * @param bizModelId
     * @param columnInfos
     * @return
     */
    public static List<DataQueryColumnInfoEx> getDataColumnExList(Long modelId, Long bizModelId, List<DataQueryColumnInfo> columnInfos) {
        List<DataQueryColumnInfoEx> columnInfoList = new ArrayList<>(1);

        //业务模型
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);

        if (bizModel == null) {
            return columnInfoList;
        }
        columnInfoList = new ArrayList<>(columnInfos.size());

        for (DataQueryColumnInfo columnInfo : columnInfos) {
            IBizModelDim bizModelDim = bizModel.getBizModelDim(columnInfo.getNumber());
            if (bizModelDim == null) {
                columnInfoList.add(new DataQueryColumnInfoEx(columnInfo, null, null));
                continue;
            }
            EnumBean enumBean = null;
            // Only ENUMTP fields load an enum. For every other data type the enum stays null,
            // which callers can use to tell enum columns apart.
            switch (bizModelDim.getDataType()) {
                case ENUMTP:
                    // 枚举类型的数据
                    EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(modelId, bizModelDim.getEnumId());
                    enumBean = enumCache.getEnum();
                    break;
                default:
                    break;
            }
            columnInfoList.add(new DataQueryColumnInfoEx(columnInfo, bizModelDim, enumBean));
        }


        return columnInfoList;
    }


}
