/*
 * Builds the dimension-member display data for a report section of a report template, builds the
 * JSON properties saved for that component, and hands report export to a helper reached by
 * reflection. genProperties packs the basic component fields, the report scheme, the template and
 * the result of genFIDMReportExportDTO into one "emrReportSection" object. genFIDMReportExportDTO
 * first builds the record map from the report scheme's dimension entries and member ranges, then
 * builds the page map from each data area's page dimensions. The page map skips any dimension the
 * record map already holds, so the record map must be built first. Both maps key lists of
 * MemberDisplayInfo by dimension id, and all methods are static and share no mutable state beyond
 * the logger.
 */
package kd.epm.emr.business.fidm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.fidm.dto.FIDMReportExportDTO;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.business.fidm.dto.MemberRangeInfo;
import kd.epm.emr.business.fidm.dto.ReportExportResult;
import kd.epm.emr.business.fidm.dto.RptSchemeDisplayInfo;
import kd.epm.emr.business.fidm.dto.TemplateDisplayInfo;
import kd.epm.emr.business.fidm.dto.TemplateFieldDisplayInfo;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.componentedit.ComponentSaveDTO;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ReflectUtils;

/**
 * @Description 报告模版报表版块
 */
public class FIDMReportSectionHelper implements ITemplateConstant {
    /**
     * Shared logger; only the export path writes to it.
     */
    protected static final Log log = LogFactory.getLog(FIDMReportSectionHelper.class);

    /**
     * 按照业务参数导出报表
     */
    public static String exportReportByFIDMDTO(String input) {
        // The export helper is looked up by class name and method name at runtime, called with the
        // raw input string, and its result is cast to ReportExportResult.
        try {
            ReportExportResult res = (ReportExportResult) ReflectUtils.invokeStaticMethod(
                    "kd.epm.emr.formplugin.report.helper.ReportExportToFIDMHelper",
                    "exportSingleReport", new Object[]{input});

            // A failed result becomes a KDBizException carrying the helper's message, which the
            // catch block logs before it propagates; on success only the URL is returned.
            if (!res.isSuccess()) {
                throw new KDBizException(res.getMessage());
            }
            return res.getUrl();
        } catch (Exception e) {
            // The exception is appended to the message, so its string form is logged but not its
            // stack trace; it is then rethrown unchanged.
            log.error("FIDMReportSectionHelper Export Report Fail." + e);
            throw e;
        }
    }


    /**
     * 获取模版各个字段维度当前选择的成员
     *
     * @param modelId     模型id
     * @param rptSchemeId 报表方案id
     * @param templateId  取数模版id
     */
    public static FIDMReportExportDTO getTemplateFieldsDisplayInfo(Long modelId, Long rptSchemeId, Long templateId) {
        // A new, unfilled DTO is returned when the template is not in the cache or has no sheet
        // manager.
        FIDMReportExportDTO dto = new FIDMReportExportDTO();
        ITemplateModel templateModel = TemplateCacheHelper.get(modelId, templateId);
        if (templateModel == null || templateModel.getSheetManager() == null) {
            return dto;
        }
        // The template's data area settings are the source of the page dimensions.
        List<IDataAreaSetting> areas = templateModel.getSheetManager().getAreaRanges();
        // If rptSchemeId is null, getRecordMemberMap returns an empty map and no page dimension is
        // skipped.
        dto = genFIDMReportExportDTO(modelId, rptSchemeId, areas);
        return dto;
    }

    /**
     * 生成组件设置属性报表导出报表维度
     *
     * @param modelId     模型id
     * @param rptSchemeId 报表方案id
     * @param areaSettings 取数模板区域设置
     */
    protected static FIDMReportExportDTO genFIDMReportExportDTO(Long modelId, Long rptSchemeId, List<IDataAreaSetting> areaSettings){
        FIDMReportExportDTO dto = new FIDMReportExportDTO();
        // The model cache resolves dimensions and business models for both maps; the record map is
        // built first because the page map uses its keys to drop dimensions the report scheme
        // already fixes.
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        //报表各个字段维度当前选择的成员
        Map<Long, List<MemberDisplayInfo>> recordMemberMap = getRecordMemberMap(cache, modelId, rptSchemeId);
        //取数模版各个字段维度当前选择的成员
        Map<Long, List<MemberDisplayInfo>> pageMemberMap = getPageMemberMap(cache, modelId, areaSettings, recordMemberMap);
        dto.setPageMemberMap(pageMemberMap);
        dto.setRecordMemberMap(recordMemberMap);

        return dto;
    }

    /**
     * 获取报表各个字段维度当前选择的成员
     */
    protected static Map<Long, List<MemberDisplayInfo>> getRecordMemberMap(EpbsModelCache cache, Long modelId, Long rptSchemeId){
        //报表各个字段维度当前选择的成员信息
        Map<Long, List<MemberDisplayInfo>> recordMemberMap = new HashMap<>(1);

        // A missing cache, model id or scheme id yields an empty map instead of an error.
        if(cache == null || IDUtils.isNull(modelId) || IDUtils.isNull(rptSchemeId)){
            return recordMemberMap;
        }

        DynamicObject schemeObj = ReportSchemeProvider.loadReportScheme(rptSchemeId);
        // A scheme that cannot be loaded also yields an empty map.
        if (schemeObj == null) {
            return recordMemberMap;
        }

        //报表方案维度
        DynamicObjectCollection dimEntries = schemeObj.getDynamicObjectCollection("dims_entryentity");
        //报表方案维度成员范围
        DynamicObjectCollection dimMemberRanges = schemeObj.getDynamicObjectCollection("dimmems_entryentity");
        //报表维度成员范围数据格式
        Map<Long, DynamicObject> memberRangeMap = getMemberRangeMap(dimMemberRanges);

        //遍历报表方案维度
        if (CollectionUtils.isNotEmpty(dimEntries)) {
            // Every scheme dimension gets an entry, even with no member range: a scheme with
            // dimensions A and B but a range row only for A gives {A: [member of A], B: []}.
            for (DynamicObject dimEntry : dimEntries) {
                Long dimId = dimEntry.getLong("dim.id");
                //生成报表字段显示信息
                TemplateFieldDisplayInfo recordInfo = genRecordFieldDisplayInfo(modelId, cache, dimId, memberRangeMap);
                // The key is the dimension id read back from the cached DimensionBean; a later
                // entry for the same dimension replaces an earlier one.
                recordMemberMap.put(recordInfo.getFieldId(), recordInfo.getMemberRangeInfo().getMember());
            }
        }

        return recordMemberMap;
    }

    /**
     * 获取取数模版各个字段维度当前选择的成员
     *
     * @param recordMemberMap  报表已设置的维度成员
     */
    protected static Map<Long, List<MemberDisplayInfo>> getPageMemberMap(EpbsModelCache cache, Long modelId, List<IDataAreaSetting> areaSettings, Map<Long, List<MemberDisplayInfo>> recordMemberMap){
        //取数模版各个字段维度当前选择的成员信息
        Map<Long, List<MemberDisplayInfo>> pageMemberMap = new HashMap<>(1);

        // Null or empty area settings give an empty page map.
        if(areaSettings == null || CollectionUtils.isEmpty(areaSettings)){
            return pageMemberMap;
        }

        for (IDataAreaSetting areaSetting : areaSettings) {
            // Null areas are skipped.
            if(areaSetting == null){
                continue;
            }
            //页面维度（筛选栏）
            Long bizModelId = areaSetting.getBizModelId();
            // The business model is resolved by id when one is set, otherwise by number; it may
            // come back null, and then default members are looked up with view id 0.
            final BizModelBean bizModelBean = IDUtils.isNull(bizModelId) ?
                    cache.getBizModelByNum(areaSetting.getBizModelNum()) : cache.getBizModelById(bizModelId);

            // Areas without page dimension entries add nothing.
            if(CollectionUtils.isEmpty(areaSetting.getPagemembentry())){
                continue;
            }

            areaSetting.getPagemembentry().forEach(pageDim -> {
                // A page dimension is added only when the report scheme has not already set that
                // dimension; its id is resolved by dimension number through the model cache. If
                // two areas share a page dimension, the later area's entry overwrites the earlier
                // one.
                if(pageDim != null && !recordMemberMap.containsKey(cache.getDimension(pageDim.getDimension().getNumber()).getId())){
                    Long dimId = cache.getDimension(pageDim.getDimension().getNumber()).getId();
                    TemplateFieldDisplayInfo pageFieldInfo = genPageFieldDisplayInfo(modelId,bizModelBean,pageDim,dimId);
                    pageMemberMap.put(pageFieldInfo.getFieldId(), pageFieldInfo.getMemberRangeInfo().getMember());
                }
            });
        }

        return pageMemberMap;
    }

    /**
     * 生成页面维度字段显示信息
     *
     * @param pageDim     页面维度（筛选栏）
     * @param dimId       业务模型维度ID
     */
    protected static TemplateFieldDisplayInfo genPageFieldDisplayInfo(Long modelId, BizModelBean bizModelBean, IPageDimensionEntry pageDim, Long dimId) {
        TemplateFieldDisplayInfo pageFieldInfo = new TemplateFieldDisplayInfo();
        pageFieldInfo.setFieldId(dimId);
        MemberRangeInfo pageDimMemberRangeInfo = new MemberRangeInfo();
        // Members configured on the page dimension are copied first.
        List<MemberDisplayInfo> pageDimMembers = getPageDimMemberRangeInfos(dimId, pageDim.getMembers());
        // When none are configured, one default member is added, looked up with the first view id
        // of the business-model dimension, or 0 when the business model or its dimension is
        // unavailable.
        if (CollectionUtils.isEmpty(pageDimMembers)) {
            IBizModelDim bizModelDim = bizModelBean != null ? bizModelBean.getBizModelDim(dimId) : null;
            Long viewId = bizModelDim != null ? bizModelDim.getViewIds().get(0) : Long.valueOf(0L);
            pageDimMembers.add(getDefaultMemberRangeInfo(modelId, dimId, pageDim.getNumber(), viewId));
        }
        pageDimMemberRangeInfo.setMember(pageDimMembers);
        pageFieldInfo.setMemberRangeInfo(pageDimMemberRangeInfo);
        return pageFieldInfo;
    }

    protected static List<MemberDisplayInfo> getPageDimMemberRangeInfos(Long dimId, List<IDimensionMember> members){
        // Null members are skipped, and a null or empty input gives an empty mutable list that the
        // caller may append a default member to.
        List<MemberDisplayInfo> memberRangeInfos = new ArrayList<>(1);
        if (CollectionUtils.isNotEmpty(members)) {
            for (IDimensionMember member : members) {
                if(member == null){
                    continue;
                }
                MemberDisplayInfo rangeInfo = new MemberDisplayInfo();
                rangeInfo.setFieldId(dimId);
                rangeInfo.setId(member.getId());
                rangeInfo.setName(member.getName());
                rangeInfo.setNumber(member.getNumber());
                rangeInfo.setRange(member.getScope());
                rangeInfo.setViewId(member.getViewId());
                memberRangeInfos.add(rangeInfo);
            }
        }
        return memberRangeInfos;
    }

    /**
     * 取默认维度成员信息
     *
     * @param modelId       模型id
     * @param dimId        业务模型维度id
     * @param fieldNumber  字段编码
     * @param viewId       视图id
     */
    protected static MemberDisplayInfo getDefaultMemberRangeInfo(Long modelId, Long dimId, String fieldNumber, Long viewId) {
        MemberDisplayInfo defaultMemberDisplayInfo = new MemberDisplayInfo();
        // The field number is the page dimension number passed by the caller; the last argument is
        // passed through as given.
        IDimensionMember member = TemplateProcessHelper.getDefaultDimMember(modelId, fieldNumber, viewId, true);
        // If no default member is found, the returned object has none of its fields set, yet the
        // caller still adds it to the list.
        if (member != null) {
            defaultMemberDisplayInfo.setFieldId(dimId);
            defaultMemberDisplayInfo.setId(member.getId());
            defaultMemberDisplayInfo.setName(member.getName());
            defaultMemberDisplayInfo.setNumber(member.getNumber());
            defaultMemberDisplayInfo.setRange(member.getScope());
            defaultMemberDisplayInfo.setViewId(member.getViewId());
        }
        return defaultMemberDisplayInfo;
    }

    /**
     * 根据业务模型维度id获取模版字段显示信息
     *
     * @param dimId 业务模型维度id
     * @param memberRangeMap 维度范围Map
     */
    protected static TemplateFieldDisplayInfo genRecordFieldDisplayInfo(Long modelId, EpbsModelCache cache, Long dimId, Map<Long, DynamicObject> memberRangeMap) {

        TemplateFieldDisplayInfo fieldInfo = new TemplateFieldDisplayInfo();
        // A null dimension id or a missing range map yields a field info with neither a field id
        // nor range info.
        if (!IDUtils.isNotNull(dimId) || memberRangeMap == null) {
            return fieldInfo;
        }
        // The field id is taken from the cached dimension bean, not from the argument.
        final DimensionBean dimBean = cache.getDimensionById(dimId);
        fieldInfo.setFieldId(dimBean.getId());

        MemberRangeInfo recordMemberRangeInfo = new MemberRangeInfo();
        // Range rows are keyed by dimension id by getMemberRangeMap.
        if (memberRangeMap.containsKey(dimBean.getId())) {
            DynamicObject memberDyo = memberRangeMap.get(dimBean.getId());
            // The member id comes from the row's "member" field; the bean is then looked up
            // through the thread cache by dimension number.
            Long memberId = memberDyo.getLong("member");
            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, dimBean.getNumber(), memberId);
            recordMemberRangeInfo.setMember(genMemberRangeJsonObj(dimId, memberDyo, memberBean));
        } else {
            // With no range row the dimension still appears, with an empty member list.
            recordMemberRangeInfo.setMember(new ArrayList<>(1));
        }
        fieldInfo.setMemberRangeInfo(recordMemberRangeInfo);

        return fieldInfo;
    }

    /**
     * 生成属性信息
     *
     * @param params  组件保存参数
     * @param areaSettings 取数模板区域设置
     */
    public static JSONObject genProperties(ComponentSaveDTO params, List<IDataAreaSetting> areaSettings) {
        Long modelId = params.getModelId();
        JSONObject properties = new JSONObject();
        // These four keys sit at the top level, beside the nested "emrReportSection" object.
        properties.put("type", params.getType());
        properties.put("number", params.getNumber());
        properties.put("name", params.getName());
        properties.put("id", params.getId());
        JSONObject emrReportSection = new JSONObject();

        //报表方案
        if (params.getRptSchemeInfo() != null) {
            RptSchemeDisplayInfo rptSchemeInfo = params.getRptSchemeInfo();
            //获取报表方案
            JSONObject rptSchemeObj = genRptSchemeJsonObj(rptSchemeInfo);
            emrReportSection.put("rptScheme", rptSchemeObj);
            //报表方案字段维度信息
            Long rptSchemeId = rptSchemeInfo.getId();

            // The DTO holding both member maps is converted by fastjson's JSONObject.toJSON before
            // it is stored.
            emrReportSection.put("reportDims", JSONObject.toJSON(genFIDMReportExportDTO(modelId, rptSchemeId, areaSettings)));

        }

        // The template part is written independently of the report scheme.
        if (params.getTemplateInfo() != null) {
            TemplateDisplayInfo tempInfo = params.getTemplateInfo();
            //获取模板
            JSONObject tempJsonObj = genTemplateJsonObj(tempInfo, params.getRange());
            emrReportSection.put("template", tempJsonObj);
        }

        properties.put("emrReportSection", emrReportSection);
        return properties;
    }

    protected static JSONObject genTemplateJsonObj(TemplateDisplayInfo tempInfo, String areaRange) {
        JSONObject tempJsonObj = new JSONObject();
        tempJsonObj.put("id", tempInfo.getId());
        tempJsonObj.put("name", tempInfo.getName());
        // The "group" key holds the template's group id.
        tempJsonObj.put("group", tempInfo.getGroupId());
        tempJsonObj.put("range", areaRange);
        return tempJsonObj;
    }

    protected static JSONObject genRptSchemeJsonObj(RptSchemeDisplayInfo rptSchemeInfo) {
        JSONObject rptSchemeObj = new JSONObject();
        rptSchemeObj.put("id", rptSchemeInfo.getId());
        rptSchemeObj.put("name", rptSchemeInfo.getName());
        rptSchemeObj.put("number", rptSchemeInfo.getNumber());
        return rptSchemeObj;
    }

    /**
     * 生成维度成员范围json
     *
     * @param memberDyo  维度成员范围
     * @param memberBean 维度成员
     */
    protected static List<MemberDisplayInfo> genMemberRangeJsonObj(Long dimId, DynamicObject memberDyo, MemberBean memberBean) {
        List<MemberDisplayInfo> membRangeArr = new ArrayList<>();
        // If either the range row or the member bean is null, the list is empty; otherwise it
        // holds exactly one member.
        if (null != memberDyo && null != memberBean) {
            MemberDisplayInfo membRange = new MemberDisplayInfo();
            membRange.setFieldId(dimId);
            membRange.setId(memberBean.getId());
            membRange.setNumber(memberBean.getNumber());
            membRange.setName(memberBean.getName().toString());
            Long viewId = memberDyo.getLong("view");
            // The view id from the range row wins when IDUtils accepts it as set; otherwise the
            // member's own view id is used.
            membRange.setViewId(IDUtils.isNotNull(viewId) ? viewId : memberBean.getViewId());
            // The range is read as an int from the row's "range" field.
            membRange.setRange(memberDyo.getInt("range"));
            membRangeArr.add(membRange);
        }
        return membRangeArr;
    }

    /**
     * 获取成员范围集合
     */
    protected static Map<Long, DynamicObject> getMemberRangeMap(DynamicObjectCollection dimMemberRanges) {
        // Rows are keyed by "memberdim.id" and null rows are skipped; when two rows share a
        // dimension, the last one wins.
        Map<Long, DynamicObject> memberRangeMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(dimMemberRanges)) {
            for (DynamicObject memberRange : dimMemberRanges) {
                if(memberRange == null){
                    continue;
                }
                memberRangeMap.put(memberRange.getLong("memberdim.id"), memberRange);
            }
        }
        return memberRangeMap;
    }



}
