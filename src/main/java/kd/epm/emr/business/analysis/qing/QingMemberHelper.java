/*
 * Serves member data and member-picker settings for one field of a business model.
 * getDimensionMember pages the members of one level, and convertToMembeList turns a JSON selection
 * into EmrDefaultDimMember rows. The createMemberF7 and createMemberF8 methods build form-show
 * maps for a modal single-select or multi-select member picker. Each map wraps an
 * EmrMemberF7Parameter from createMemberF7Parameter or createMemberF8Parameter, which share the
 * same currency filter and the view chosen by getValiadViewId. No state is kept between calls.
 */
package kd.epm.emr.business.analysis.qing;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.qing.dto.MemberInfo;
import kd.epm.emr.business.analysis.qing.dto.MemberResult;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.util.JsonHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

public class QingMemberHelper {

    /**
     * Returns one page of the members at the given level, limited to the field's chosen view when
     * it has one. page is 1-based: page 2 with size 10 skips 10 members, and 25 level members give
     * totalPage 25/10+1 = 3. size must be positive, since 0 makes the modulo throw
     * ArithmeticException. totalLevel is the highest level among the view-filtered members.
     */
    public static MemberResult getDimensionMember(Long modelId, Long bizModelId, Long fieldId, int level, int page, int size) {
        MemberResult memberResult = new MemberResult();
        BizModelFieldBean fieldBean = AdanalyticsModelHelper.getRelationFiled(modelId, bizModelId, fieldId);
        List<MemberBean> allmemberBeanList = fieldBean.getMembers();
        // A field with no members returns an empty page with zero pages and zero levels.
        if (allmemberBeanList.size() == 0) {
            memberResult.setData(new ArrayList<>(1));
            memberResult.setTotalPage(0);
            memberResult.setTotalLevel(0);
            return memberResult;
        }

        List<MemberBean> memberBeanList = fieldBean.getMembers();
        // getValiadViewId returns 0L when the field has no views, and then no view filter is
        // applied.
        Long viewId = getValiadViewId(fieldBean);
        if (LongUtil.isvalidLong(viewId)) {
            memberBeanList = fieldBean.getMembers().stream().filter(m -> m.getViewId().equals(viewId)).collect(Collectors.toList());
        }

        MemberBean maxLevel = memberBeanList.stream().max(Comparator.comparingInt(MemberBean::getLevel)).orElse(null);
        // If the view filter leaves no members, the result is also zero pages and zero levels.
        if (maxLevel == null) {
            memberResult.setData(new ArrayList<>(1));
            memberResult.setTotalPage(0);
            memberResult.setTotalLevel(0);
            return memberResult;
        }
        // A level that no member has gives an empty page with totalPage 0 but still reports the
        // real totalLevel.
        List<MemberBean> levelMembers = memberBeanList.stream().filter(m -> m.getLevel().equals(level)).collect(Collectors.toList());
        if (allmemberBeanList.size() == 0) {
            memberResult.setData(new ArrayList<>(1));
            memberResult.setTotalPage(0);
            memberResult.setTotalLevel(maxLevel.getLevel());
            return memberResult;
        }
        List<MemberBean> curMembers = levelMembers.stream().skip((long) (page - 1) * size).limit(size).collect(Collectors.toList());

        List<MemberInfo> memberInfos = new ArrayList<>(curMembers.size());
        for (MemberBean memberBean : curMembers) {
            MemberInfo memberInfo = new MemberInfo();
            memberInfo.setId(memberBean.getId().toString());
            memberInfo.setNumber(memberBean.getNumber());
            memberInfo.setName(memberBean.getNameString());
            memberInfo.setLongNumber(memberBean.getLongNumber());

            // The parent id is read unconditionally. The parent's number, name and long number
            // fall back to empty strings when getParent() is null.
            memberInfo.setParentId(memberBean.getParentId().toString());
            memberInfo.setParentNumber(memberBean.getParent() == null ? "" : memberBean.getParent().getNumber());
            memberInfo.setParentName(memberBean.getParent() == null ? "" : memberBean.getParent().getNameString());
            memberInfo.setParentLongNumber(memberBean.getParent() == null ? "" : memberBean.getParent().getLongNumber());
            memberInfos.add(memberInfo);
        }
        memberResult.setData(memberInfos);
        memberResult.setTotalLevel(maxLevel.getLevel());
        memberResult.setTotalPage(levelMembers.size() % size == 0 ? levelMembers.size() / size : levelMembers.size() / size + 1);
        return memberResult;
    }

    /**
     * Parses selected as a JSON array of SelectedMember and maps each id found in the dimension's
     * member cache to an EmrDefaultDimMember, keeping the row's scope. Ids missing from the cache
     * are skipped. An invalid model or dimension id, or a null or empty string, gives an empty
     * list.
     */
    public static List<EmrDefaultDimMember> convertToMembeList(Long modelId, Long dimensionId, String selected) {
        List<EmrDefaultDimMember> dimMembers = new ArrayList<>(1);
        if (!LongUtil.isvalidLong(modelId)) {
            return dimMembers;
        }
        if (!LongUtil.isvalidLong(dimensionId)) {
            return dimMembers;
        }

        if (StringUtils.isEmpty(selected)) {
            return dimMembers;
        }
        List<SelectedMember> selectedItems = JSON.parseArray(selected, SelectedMember.class);

        EpbsMemberCache epbsMemberCache = AdanalyticsMemberHelper.getEpbsMemberCache(modelId, dimensionId);
        for (SelectedMember row : selectedItems) {
            Long id = row.getId();
            int scope = row.getScope();
            final MemberBean memberBean = epbsMemberCache.getMember(id);
            if (memberBean != null) {
                // The view number is empty when the member's view id is not found in the model,
                // and the parent number is empty for a member without a parent.
                ViewBean viewBean = AdanalyticsModelHelper.getViewById(modelId, memberBean.getViewId());
                EmrDefaultDimMember member = new EmrDefaultDimMember(memberBean.getId(), memberBean.getName().getLocaleValue(), memberBean.getNumber(), scope, memberBean.getViewId(), viewBean == null ? "" : viewBean.getNumber(), memberBean.getParent() == null ? "" : memberBean.getParent().getNumber()
                );
                dimMembers.add(member);
            }
        }
        return dimMembers;
    }

    /**
     * Builds the map that opens the single-select member form as a modal: formId, showType, the
     * caption keyed QingHelper_8, the order field, and customParams. customParams holds the
     * JSON-serialized parameter plus its class name, so the receiver can rebuild the right type. A
     * null parameter, from an invalid model id or a field without a dimension, raises
     * KDBizException.
     */
    public static Map<String, Object> createMemberF7(Long modelId, Long bizModelId, IBizModelDim fieldBean, Long selectedMemberId) {
        MemberF7Parameter f7Param = createMemberF7Parameter(modelId, bizModelId, fieldBean, selectedMemberId);

        if (f7Param == null) {
            throw new KDBizException(ResManager.loadKDString("f7Param参数构建失败。", "QingHelper_7", "epm-emr-business", new Object[0]));
        }

        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("Member_F7_Param", JsonHelper.toJSONString(f7Param));
        customParams.put("Member_F7_Param_ClassName", f7Param.getClass().getTypeName());
        String formId = f7Param.getF7FormId();
        Map<String, Object> formShowParameterMap = new HashMap<>(16);
        formShowParameterMap.put("formId", formId);
        formShowParameterMap.put("showType", ShowType.Modal.getValue());
        formShowParameterMap.put("customParams", customParams);
        formShowParameterMap.put("caption",  ResManager.loadKDString("成员选择","QingHelper_8", "epm-emr-business", new Object[0]));
        formShowParameterMap.put("paramOrder", f7Param.getOrderBy());
        return formShowParameterMap;
    }

    public static Map<String, Object> createMemberF7LoadAllViews(Long modelId, Long bizModelId, IBizModelDim fieldBean, Long selectedMemberId) {
        MemberF7Parameter f7Param = createMemberF7Parameter(modelId, bizModelId, fieldBean, selectedMemberId);

        if (f7Param == null) {
            throw new KDBizException(ResManager.loadKDString("f7Param参数构建失败。","QingHelper_7", "epm-emr-business", new Object[0]));
        }

        // Replaces the single view filter set by createMemberF7Parameter with every view id of the
        // field, so the picker offers members of all its views.
        f7Param.setViewFilterList(fieldBean.getViewIds());

        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("Member_F7_Param", JsonHelper.toJSONString(f7Param));
        customParams.put("Member_F7_Param_ClassName", f7Param.getClass().getTypeName());
        String formId = f7Param.getF7FormId();
        Map<String, Object> formShowParameterMap = new HashMap<>(16);
        formShowParameterMap.put("formId", formId);
        formShowParameterMap.put("showType", ShowType.Modal.getValue());
        formShowParameterMap.put("customParams", customParams);
        formShowParameterMap.put("caption",  ResManager.loadKDString("成员选择","QingHelper_8", "epm-emr-business", new Object[0]));
        formShowParameterMap.put("paramOrder", f7Param.getOrderBy());
        return formShowParameterMap;
    }

    /**
     * Creates the single-select parameter: ordered by longnumber, showing number and name, views
     * enabled and permission checks on. It returns null for an invalid model id, a null field or a
     * field without a dimension bean. A valid selectedMemnberId becomes the preselected member.
     */
    protected static MemberF7Parameter createMemberF7Parameter(Long modelId, Long bizModelId, IBizModelDim relationFieldBean, Long selectedMemnberId) {
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }

        if (relationFieldBean == null) {
            return null;
        }

        DimensionBean dimensionBean = relationFieldBean.getDimensionBean();
        if (dimensionBean == null) {
            return null;
        }

        List<QFilter> qFilters = new ArrayList<>(5);
        // For a currency dimension whose number the model cache also resolves to Currency, members
        // numbered DC are kept out of the picker.
        if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
            DimTypeEnum dimTypeEnum = EpbsModelCacheHelper.get(modelId).getDimTypeEnumByDimNumber(dimensionBean.getNumber());
            if (DimTypeEnum.Currency == dimTypeEnum) {
                qFilters.add(new QFilter("number", "!=", "DC"));
            }
        }

        List<Long> viewBeanIds = getValiadViewIds(relationFieldBean);
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimensionBean.getId());
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        f7Param.setOnlySelLeaf(false);
        f7Param.setMultiSelect(false);
        f7Param.setBizModelId(bizModelId);

        if(LongUtil.isvalidLong(selectedMemnberId)){
            f7Param.setSelectId(selectedMemnberId);
        }

        if (qFilters.size() > 0) {
            f7Param.addCustomCommFilter(qFilters);
        }

        // The view filter is set only when a valid view id was found; otherwise it is left unset.
        if (viewBeanIds.size() > 0) {
            f7Param.setViewFilterList(viewBeanIds);
        }

        f7Param.setReturnClassName(String.class.getName());
        return f7Param;
    }

    protected static List<Long> getValiadViewIds(IBizModelDim relationFieldBean) {
        List<Long> viewBeanIds = new ArrayList<>(1);
        Long viewBeanId = getValiadViewId(relationFieldBean);
        if (LongUtil.isvalidLong(viewBeanId)) {
            viewBeanIds.add(viewBeanId);
        }
        return viewBeanIds;
    }

    /**
     * Picks the view for a field: the first view id the model cache marks as default, otherwise
     * the first view id. For example, views [5, 8] with only 8 default give 8, and with no default
     * they give 5. If the cache lookup throws, the first id is used, and a field with no views
     * gives 0L, which callers treat as invalid.
     */
    protected static Long getValiadViewId(IBizModelDim relationFieldBean) {
        Long viewBeanId = 0L;
        if (relationFieldBean.getViewIds().size() > 0) {
            try {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(relationFieldBean.getModeId());

                // 优先取默认视图，否则取第一个视图
                for (Long id : relationFieldBean.getViewIds()) {
                    ViewBean viewBean = modelCache.getViewById(id);
                    if (viewBean != null && viewBean.isDefault()) {
                        viewBeanId = id;
                        break;
                    }
                }
            }
            catch (Exception ex) {
                viewBeanId = relationFieldBean.getViewIds().get(0);
            }

            if (!LongUtil.isvalidLong(viewBeanId)) {
                viewBeanId = relationFieldBean.getViewIds().get(0);
            }
        }
        return viewBeanId;
    }

    /**
     * Builds the modal multi-select picker map in the same shape as createMemberF7, using the F8
     * parameter, initF8, function type 1 and the F8 form id. Only the string "true" under
     * loadAllViews widens the view filter to all the field's views. params must not be null.
     */
    public static Map<String, Object> createMemberF8(Long modelId, Long bizModelId, IBizModelDim fieldBean, List<EmrDefaultDimMember> selectedMemberList, Map<String, Object> params) {
        MemberF7Parameter f8Param = createMemberF8Parameter(modelId, bizModelId, fieldBean, selectedMemberList);

        if (f8Param == null) {
            throw new KDBizException(ResManager.loadKDString("f8Param参数构建失败。","QingHelper_9", "epm-emr-business", new Object[0]));
        }

        if (Boolean.TRUE.toString().equals(params.get("loadAllViews"))) {
            f8Param.setViewFilterList(fieldBean.getViewIds());
        }

        f8Param.initF8();
        f8Param.setFunctionType(1);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("Member_F7_Param", JsonHelper.toJSONString(f8Param));
        customParams.put("Member_F7_Param_ClassName", f8Param.getClass().getTypeName());
        String formId = f8Param.getF8FormId();
        Map<String, Object> formShowParameterMap = new HashMap<>(16);
        formShowParameterMap.put("formId", formId);
        formShowParameterMap.put("showType", ShowType.Modal.getValue());
        formShowParameterMap.put("customParams", customParams);
        formShowParameterMap.put("caption",  ResManager.loadKDString("成员选择","QingHelper_8", "epm-emr-business", new Object[0]));
        formShowParameterMap.put("paramOrder", f8Param.getOrderBy());
        return formShowParameterMap;
    }

    /**
     * Creates the multi-select parameter with the same guards, currency filter and view choice as
     * createMemberF7Parameter, preselecting the given members with their scopes.
     * selectedMemberList must not be null.
     */
    protected static MemberF7Parameter createMemberF8Parameter(Long modelId, Long bizModelId, IBizModelDim relationFieldBean, List<EmrDefaultDimMember> selectedMemberList) {
        if (!LongUtil.isvalidLong(modelId)) {
            return null;
        }

        if (relationFieldBean == null) {
            return null;
        }

        DimensionBean dimensionBean = relationFieldBean.getDimensionBean();
        if (dimensionBean == null) {
            return null;
        }

        List<QFilter> qFilters = new ArrayList<>(5);
        if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
            DimTypeEnum dimTypeEnum = EpbsModelCacheHelper.get(modelId).getDimTypeEnumByDimNumber(dimensionBean.getNumber());
            if (DimTypeEnum.Currency == dimTypeEnum) {
                qFilters.add(new QFilter("number", "!=", "DC"));
            }
        }

        // The LinkedHashMap keeps the selection order. A repeated member id keeps its first
        // position but takes the scope of its last occurrence.
        Map<Long, Integer> selectedMemberMap = new LinkedHashMap<>(selectedMemberList.size());
        for (EmrDefaultDimMember member : selectedMemberList) {
            selectedMemberMap.put(member.getId(), member.getScope());
        }

        List<Long> viewBeanIds = getValiadViewIds(relationFieldBean);
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimensionBean.getId());
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setMultiSelect(true);
        f7Param.setSelectIds(selectedMemberMap);
        f7Param.setBizModelId(bizModelId);

        f7Param.setVerifyPermission(true);


        if (qFilters.size() > 0) {
            f7Param.addCustomCommFilter(qFilters);
        }

        if (viewBeanIds.size() > 0) {
            f7Param.setViewFilterList(viewBeanIds);
        }

        f7Param.setReturnClassName(String.class.getName());
        return f7Param;
    }


}
