/*
 * Builds the startup parameters for two report forms from SDK query parameters, which name the
 * model, business model, fields and members by number. Each public method takes the caller's show
 * parameter (or a new ReportShowParameter), sets the form id, converts the SDK parameter and
 * attaches the result as a custom parameter. Conversion resolves the model and business model from
 * the model cache, then maps field numbers to field ids and member numbers to members found in the
 * thread cache. Unknown fields and unresolved members are logged or skipped and left out, so the
 * rest of the conversion continues. The analysis conversion lays out fields in one of two ways,
 * depending on whether the business model is a relation or extended multi-model, and puts every
 * leftover field into the page area with an empty selection.
 */
package kd.epm.emr.business.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.epm.emr.business.adanalytics.base.RightAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticParamsInput;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.emr.dataquery.IDataQureryService;
import kd.sdk.epm.emr.dataquery.dto.EmrAdanalyticQueryParameter;
import kd.sdk.epm.emr.dataquery.dto.EmrDataQueryParameter;
import kd.sdk.epm.emr.dataquery.dto.EmrSelectItem;

/**
 * Holds no instance state, only the static logger, so each call works only on its arguments and
 * the shared caches.
 */
public class SDKDataQueryService implements IDataQureryService {

    private static final Log log = LogFactory.getLog(SDKDataQueryService.class);

    @Override
    public FormShowParameter getDataQueryFormShowParameter(FormShowParameter formShowParameter, EmrDataQueryParameter queryParameter) {
        // A caller-supplied parameter is changed in place and returned, so any form id it already
        // had is overwritten; a new ReportShowParameter is created only when null is passed.
        Object showParameter = formShowParameter;
        if (showParameter == null) {
            showParameter = new ReportShowParameter();
        }
        ((FormShowParameter) showParameter).setFormId("emr_dataqueryanalytics");
        // The form id and the custom parameter are both set on the same object, so the returned
        // parameter opens the data query form with the converted query already attached.
        DataQueryParamsInput dataQueryParamsInput = this.convertToDataQueryParamsInput(queryParameter);
        FormHelper.createCustomParam((FormShowParameter) showParameter, dataQueryParamsInput);
        return (FormShowParameter) showParameter;
    }


    /**
     * Precondition: both the model number and the business model number must resolve, because the
     * cache lookups below are dereferenced without a null check.
     */
    private DataQueryParamsInput convertToDataQueryParamsInput(EmrDataQueryParameter queryParameter) {
        EpbsModelCache emrModelCache = EpbsModelCacheHelper.get(queryParameter.getModelNumber(), AppTypeEnum.EMR.getAppNum());
        Long modelId = emrModelCache.getModel().getId();
        BizModelBean bizModelBean = emrModelCache.getBizModelByNum(queryParameter.getBizModelNumber());
        Long bizModelId = bizModelBean.getId();


        EmrDataQueryParams params = new EmrDataQueryParams();
        // modelId、bizModelId
        params.setModelId(modelId);
        params.setBizModelId(bizModelId);

        // excludeDynamicData
        params.setExcludeDynamicData(queryParameter.isExcludeDynamicData());
        // excludeNullData
        params.setExcludeNullData(queryParameter.isExcludeNullData());
        // displayStyle
        params.setDisplayStyle(queryParameter.getDisplayStyle());

        // The outer filter string is passed through unchanged; no parsing or validation happens
        // here.
        params.setOutQFilterStr(queryParameter.getOutQFilterStr());


        // 转换 fieldMap，将第三方SDK传过来的 String fieldNumber 转换成 Long fieldId
        Map<Long, AnalysisSelectedItem> fieldMap = this.convertFieldMap(modelId, bizModelBean, queryParameter.getFieldMap());
        params.setFieldMap(fieldMap);

        // The filter scheme is looked up by the same form id that getDataQueryFormShowParameter
        // sets, so both strings must change together.
        DataQueryParamsInput input = new DataQueryParamsInput(params, FilterSchemeHelper.getDefaultAndResetScheme("emr_dataqueryanalytics"));
        return input;
    }


    /**
     * Returns a map keyed by field id, in the iteration order of the SDK map. A null or empty
     * input yields an empty map. A field whose number is unknown, or whose members all fail to
     * resolve, gets no entry at all rather than an empty one. For example, {"E": [a, b], "X":
     * [c]}, where X is not a field of the business model, yields one entry for E's id holding a
     * and b, provided both resolve. If two numbers resolve to the same id, the later entry
     * replaces the earlier one.
     */
    private Map<Long, AnalysisSelectedItem> convertFieldMap(Long modelId, BizModelBean bizModelBean, Map<String, List<EmrSelectItem>> sdkFieldMap) {
        if (sdkFieldMap == null || sdkFieldMap.isEmpty()) {
            return new LinkedHashMap<Long, AnalysisSelectedItem>(0);
        }
        Map<Long, AnalysisSelectedItem> fieldMap = new LinkedHashMap<Long, AnalysisSelectedItem>(sdkFieldMap.size());
        for (Map.Entry<String, List<EmrSelectItem>> entry : sdkFieldMap.entrySet()) {
            String fieldNumber = entry.getKey();
            List<EmrSelectItem> selectItems = entry.getValue();

            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
            if (bizModelDim == null) {
                log.warn("SDKDataQueryService#convertFieldMap: field not found, fieldNumber=" + fieldNumber);
                continue;
            }
            List<EmrDefaultDimMember> members = this.convertSelectItems(modelId, bizModelDim, selectItems);
            // Skipping empty results keeps fields with no usable selection out of the query
            // entirely.
            if (!members.isEmpty()) {
                fieldMap.put(bizModelDim.getId(), new AnalysisSelectedItem(members));
            }
        }
        return fieldMap;
    }

    /**
     * 转换选中数据
     * @param modelId 模型id
     * @param bizModelDim 维度
     * @param selectItems 选中项
     * @return 转换得到的成员列表
     */
    private List<EmrDefaultDimMember> convertSelectItems(Long modelId, IBizModelDim bizModelDim, List<EmrSelectItem> selectItems) {
        // The returned empty list is immutable; callers only test it with isEmpty, so that is
        // enough.
        if (selectItems == null || selectItems.isEmpty()) {
            return Collections.emptyList();
        }
        // All items of one field share its dimension, so the dimension is read once and reused for
        // every item.
        DimensionBean dimensionBean = bizModelDim.getDimensionBean();
        List<EmrDefaultDimMember> members = new ArrayList<EmrDefaultDimMember>(selectItems.size());
        for (EmrSelectItem item : selectItems) {
            EmrDefaultDimMember member = this.toEmrDefaultDimMember(modelId, dimensionBean, item);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }


    /**
     * Returns null instead of throwing in four cases: the field has no dimension, the item value
     * is empty, no member matches, or a lookup throws. Every caller drops null results. The member
     * is found by model id, dimension number, the item's view number and the item value used as
     * the member number.
     */
    private EmrDefaultDimMember toEmrDefaultDimMember(Long modelId, DimensionBean dimensionBean, EmrSelectItem item) {
        if (dimensionBean == null || StringUtils.isEmpty(item.getVal())) {
            return null;
        }
        // The try block keeps a cache failure on one member from aborting the whole conversion;
        // only that member is dropped.
        try {
            String dimNumber = dimensionBean.getNumber();
            String viewNumber = item.getViewNumber();
            String memberNumber = item.getVal();
            MemberBean mb = EpbsThreadCache.findMemberBeanByNum(modelId, dimNumber, viewNumber, memberNumber);
            if (mb == null) {
                log.warn("SDKDataQueryService#toEmrDefaultDimMember: member not found, dimNumber=" + dimNumber + ", viewNumber=" + viewNumber + ", memberNumber=" + memberNumber);
                return null;
            }
            // The view number stays an empty string when the member has no view id or when no view
            // is found for it.
            ViewBean viewBean = null;
            if (mb.getViewId() != null) {
                viewBean = EpbsThreadCache.findViewBeanById(modelId, mb.getViewId());
            }
            // The scope comes from the SDK item, while id, name, number, view and parent number
            // come from the resolved member; a member with no parent gets an empty parent number.
            return new EmrDefaultDimMember(mb.getId(),
                    mb.getNameString(),
                    mb.getNumber(),
                    item.getScope(),
                    mb.getViewId(),
                    viewBean == null ? "" : viewBean.getNumber(),
                    mb.getParent() == null ? "" : mb.getParent().getNumber()
            );
        } catch (Exception ex) {
            log.error("SDKDataQueryService#toEmrDefaultDimMember error", ex);
            return null;
        }
    }


    @Override
    public FormShowParameter getAdanalyticQueryFormShowParameter(FormShowParameter formShowParameter, EmrAdanalyticQueryParameter queryParameter) {
        // Works the same way as getDataQueryFormShowParameter, but targets the analysis form and
        // attaches an AdanalyticParamsInput.
        Object showParameter = formShowParameter;
        if (showParameter == null) {
            showParameter = new ReportShowParameter();
        }
        ((FormShowParameter) showParameter).setFormId("emr_adanalyticsquery");
        AdanalyticParamsInput queryParameterInput = this.convertToAdanalyticParamsInput(queryParameter);
        FormHelper.createCustomParam((FormShowParameter) showParameter, queryParameterInput);
        return (FormShowParameter) showParameter;
    }


    /**
     * Precondition: as in the data query conversion, the model and business model numbers must
     * resolve. The head area copies display and paging options straight from the SDK parameter.
     * The right area then takes one of two shapes, chosen by the business model's type.
     */
    private AdanalyticParamsInput convertToAdanalyticParamsInput(EmrAdanalyticQueryParameter queryParameter) {
        EpbsModelCache emrModelCache = EpbsModelCacheHelper.get(queryParameter.getModelNumber(), AppTypeEnum.EMR.getAppNum());
        Long modelId = emrModelCache.getModel().getId();
        BizModelBean bizModelBean = emrModelCache.getBizModelByNum(queryParameter.getBizModelNumber());
        Long bizModelId = bizModelBean.getId();
        // 构建 headAreaDto
        HeadAreaDto headAreaDto = new HeadAreaDto();
        headAreaDto.setModelId(modelId);
        headAreaDto.setBizModelId(bizModelId);
        headAreaDto.setDisplayStyle(queryParameter.getDisplayStyle());
        headAreaDto.setHideNodata(queryParameter.isHideNodata());
        headAreaDto.setFilterNodataMember(queryParameter.isFilterNodataMember());
        headAreaDto.setPageSize(queryParameter.getPageSize());
        headAreaDto.setUnit(queryParameter.getUnit());
        // 构建 rightAreaDto
        RightAreaDto rightAreaDto = new RightAreaDto();
        // Relation and extended multi-models are laid out by field, with column, row, hidden, page
        // and value areas. Other models are laid out by dimension, with column, row and page areas
        // only.
        if (bizModelBean.isRelationModelOrExtMultiModel()) {
            // 关联模型或扩展多模型
            rightAreaDto.setType(RightAreaTypeEnum.FIELD.getType());
            // 转换 RelationModelParam
            RelationModelParam relationModelParam = new RelationModelParam();
            // 第三方传进来的，Map<String, EmrSelectItem>
            LinkedHashMap<Long, RelationModelParam.SelectedItem> colMap = this.convertRelationDimMap(modelId, bizModelBean, queryParameter.getColMap());
            LinkedHashMap<Long, RelationModelParam.SelectedItem> rowMap = this.convertRelationDimMap(modelId, bizModelBean, queryParameter.getRowMap());
            LinkedHashMap<Long, RelationModelParam.SelectedItem> hideMap = this.convertRelationDimMap(modelId, bizModelBean, queryParameter.getHideMap());
            relationModelParam.setColMap(colMap);
            relationModelParam.setRowMap(rowMap);
            relationModelParam.setHideMap(hideMap);
            // 第三方传进来的可能没带pageMap或者不全，这里自动把剩余的字段加入到pageMap中
            LinkedHashMap<Long, RelationModelParam.SelectedItem> pageMap = this.convertRelationDimMap(modelId, bizModelBean, queryParameter.getPageMap());
            // 已经放到一个区域中的字段id
            Set<Long> assignedFieldIds = new HashSet<Long>(colMap.size() + rowMap.size() + hideMap.size());
            assignedFieldIds.addAll(colMap.keySet());
            assignedFieldIds.addAll(rowMap.keySet());
            assignedFieldIds.addAll(hideMap.keySet());
            // Example: for fields A, B, M (metric) and C, with A in the column area and B in the
            // SDK page map, only C is added to the page area, with an empty selection. M is
            // skipped because it is a metric, and B keeps its own selection.
            for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                Long fieldId = bizModelDim.getId();
                // 度量型字段不需要
                if (bizModelDim.isMetric()) {
                    continue;
                }
                if (assignedFieldIds.contains(fieldId)) {
                    continue;
                }
                if (pageMap.containsKey(fieldId)) {
                    continue;
                }
                pageMap.put(fieldId, new RelationModelParam.SelectedItem());
            }
            relationModelParam.setPageMap(pageMap);

            // 第三方传进来的，List<String>
            List<Long> valList = this.convertValList(bizModelBean, queryParameter.getValList());
            relationModelParam.setValList(valList);
            // The value area type is passed through unchanged; this method does not check it.
            relationModelParam.setValAreaType(queryParameter.getValAreaType());
            rightAreaDto.setRelationModelParam(relationModelParam);
        } else {
            // 多模型，使用维度分析
            rightAreaDto.setType(RightAreaTypeEnum.DIM.getType());
            MuiltModelParam muiltModelParam = new MuiltModelParam();
            // 第三方传进来的，Map<String, EmrSelectItem>
            LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap = this.convertDimMap(modelId, bizModelBean, queryParameter.getColMap());
            LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap = this.convertDimMap(modelId, bizModelBean, queryParameter.getRowMap());
            muiltModelParam.setColMap(colMap);
            muiltModelParam.setRowMap(rowMap);
            // 第三方传进来的可能没带pageMap或者不全，这里自动把剩余的字段加入到pageMap中
            LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap = this.convertDimMap(modelId, bizModelBean, queryParameter.getPageMap());
            // 已经放到一个区域中的字段id
            Set<Long> assignedFieldIds = new HashSet<Long>(colMap.size() + rowMap.size());
            assignedFieldIds.addAll(colMap.keySet());
            assignedFieldIds.addAll(rowMap.keySet());
            for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                Long fieldId = bizModelDim.getId();
                if (assignedFieldIds.contains(fieldId)) {
                    continue;
                }
                if (pageMap.containsKey(fieldId)) {
                    continue;
                }
                // A new empty list marks a page field with no selected member; it stays separate
                // from the maps of fields that came from the SDK.
                pageMap.put(fieldId, new ArrayList<EmrDefaultDimMember>(0));
            }
            muiltModelParam.setPageMap(pageMap);

            rightAreaDto.setMuiltModelParam(muiltModelParam);
        }
        // 构建 AdanalyticParamsInput
        AdanalyticsSavaDto adanalyticsSavaDto = new AdanalyticsSavaDto();
        adanalyticsSavaDto.setHeadAreaDto(headAreaDto);
        adanalyticsSavaDto.setRightAreaDto(rightAreaDto);
        // The filter scheme is looked up with the same form id that
        // getAdanalyticQueryFormShowParameter sets.
        String oldSchemeId = FilterSchemeHelper.getDefaultAndResetScheme("emr_adanalyticsquery");
        return new AdanalyticParamsInput(adanalyticsSavaDto, oldSchemeId);
    }


    /**
     * Each SDK entry carries a single select item, so each list holds exactly one member. Fields
     * whose number is unknown or whose member fails to resolve are left out, in the same way as in
     * convertFieldMap.
     */
    private LinkedHashMap<Long, List<EmrDefaultDimMember>> convertDimMap(Long modelId, BizModelBean bizModelBean, LinkedHashMap<String, EmrSelectItem> sdkDimMap) {
        if (sdkDimMap == null || sdkDimMap.isEmpty()) {
            return new LinkedHashMap<Long, List<EmrDefaultDimMember>>(0);
        }
        LinkedHashMap<Long, List<EmrDefaultDimMember>> dimMap = new LinkedHashMap<Long, List<EmrDefaultDimMember>>(sdkDimMap.size());
        for (Map.Entry<String, EmrSelectItem> entry : sdkDimMap.entrySet()) {
            String fieldNumber = entry.getKey();
            EmrSelectItem selectItem = entry.getValue();

            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
            if (bizModelDim == null) {
                log.warn("SDKDataQueryService#convertDimMap: field not found, fieldNumber=" + fieldNumber);
                continue;
            }
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            EmrDefaultDimMember member = this.toEmrDefaultDimMember(modelId, dimensionBean, selectItem);
            if (member != null) {
                List<EmrDefaultDimMember> members = new ArrayList<EmrDefaultDimMember>(1);
                members.add(member);
                dimMap.put(bizModelDim.getId(), members);
            }
        }
        return dimMap;
    }


    /**
     * Same lookup and skip rules as convertDimMap, but each single-member list is wrapped in a
     * RelationModelParam.SelectedItem for the field-based layout.
     */
    private LinkedHashMap<Long, RelationModelParam.SelectedItem> convertRelationDimMap(Long modelId, BizModelBean bizModelBean, LinkedHashMap<String, EmrSelectItem> sdkDimMap) {
        if (sdkDimMap == null || sdkDimMap.isEmpty()) {
            return new LinkedHashMap<Long, RelationModelParam.SelectedItem>(0);
        }
        LinkedHashMap<Long, RelationModelParam.SelectedItem> dimMap = new LinkedHashMap<Long, RelationModelParam.SelectedItem>(sdkDimMap.size());
        for (Map.Entry<String, EmrSelectItem> entry : sdkDimMap.entrySet()) {
            String fieldNumber = entry.getKey();
            EmrSelectItem selectItem = entry.getValue();

            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
            if (bizModelDim == null) {
                log.warn("SDKDataQueryService#convertRelationDimMap: field not found, fieldNumber=" + fieldNumber);
                continue;
            }
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            EmrDefaultDimMember member = this.toEmrDefaultDimMember(modelId, dimensionBean, selectItem);
            if (member != null) {
                List<EmrDefaultDimMember> members = new ArrayList<EmrDefaultDimMember>(1);
                members.add(member);
                dimMap.put(bizModelDim.getId(), new RelationModelParam.SelectedItem(members));
            }
        }
        return dimMap;
    }


    /**
     * Unlike the other converters, this one resolves only field ids and looks up no members, so it
     * does not need the model id.
     */
    private List<Long> convertValList(BizModelBean bizModelBean, List<String> sdkValList) {
        if (sdkValList == null || sdkValList.isEmpty()) {
            return new ArrayList<Long>(0);
        }
        List<Long> valList = new ArrayList<Long>(sdkValList.size());
        for (String fieldNumber : sdkValList) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
            if (bizModelDim == null) {
                log.warn("SDKDataQueryService#convertValList: field not found, fieldNumber=" + fieldNumber);
                continue;
            }
            valList.add(bizModelDim.getId());
        }
        return valList;
    }
}
