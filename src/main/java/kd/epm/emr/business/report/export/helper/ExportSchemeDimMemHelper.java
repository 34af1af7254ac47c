/*
 * Saves and restores the page-dimension member choices of a report export scheme as rows of
 * emr_export_scheme_mems, one row per member. On save, saveExportSchemeDimMems builds rows through
 * addSchemeDimensionMemDyos for the fixed-report entries (group 0) and for each template's entries
 * (group set to the template group id). On load, genPageDimensionEntryMap reads the rows back and
 * splits them by group, and genPageDimensionEntryList regroups each group by dimension key and
 * rebuilds dimensions and members from the model caches. Biz-model and field lookups go through
 * EpbsThreadCache, keyed by method name and arguments.
 */
package kd.epm.emr.business.report.export.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class ExportSchemeDimMemHelper {

    /**
     * Writes the member rows for the scheme whose id is already set on the export context, so a
     * new scheme must be saved and its id stored before this call. With isUpdate the old rows for
     * that scheme and model are deleted first, so the rows are replaced rather than added to.
     */
    public static void saveExportSchemeDimMems(ReportExportParamVO paramVO, boolean isUpdate) {
        if(paramVO == null || paramVO.getExportContext() == null){
            return;
        }
        long modelId = paramVO.getExportContext().getModelId();
        long exportSchemeId = paramVO.getExportContext().getExportSchemeId();
        if(isUpdate){
            QFilter filter = new QFilter("exportscheme", "=", exportSchemeId);
            filter.and(new QFilter("model", "=", modelId));
            DeleteServiceHelper.delete("emr_export_scheme_mems", filter.toArray());
        }
        // Rows from every source are collected here and written in one save call at the end.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // 固定报表页签维度保存
        addSchemeDimensionMemDyos(dynamicObjects, modelId, exportSchemeId, paramVO.getPageDimensionEntries(), 0L);
        // 动态报表页签维度保存
        if (CollectionUtils.isNotEmpty(paramVO.getExportTemplateList())) {
            // Null template VOs are skipped. Each other template tags its rows with its own group
            // id, which is how loading later tells templates apart from the fixed report (group
            // 0).
            for (ExportTemplateVO exportTemplateVO : paramVO.getExportTemplateList()) {
                if(exportTemplateVO == null) {
                    continue;
                }
                addSchemeDimensionMemDyos(dynamicObjects, modelId, exportSchemeId, exportTemplateVO.getPageDimensionEntries(), exportTemplateVO.getTemplateGroupId());
            }
        }
        // Nothing is saved when no entry had members. After an update that only deletes rows, the
        // scheme is then left with no member rows.
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    // 获取指标对应的字段ID
    public static long getFieldId(long modelId, String bizModelNum, String fieldNum) {
        // Resolves the id of a biz-model dimension by number, returning 0L when either the biz
        // model or the field is not found. The result is cast to Long from the cache's Object
        // return value.
        return (Long)EpbsThreadCache.get("getFieldId", modelId, bizModelNum, fieldNum, ()->{
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum);
            if(bizModelBean != null) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
                if(bizModelDim != null) {
                    return bizModelDim.getId();
                }
            }
            return 0L;
        });
    }

    public static Long getBizModelId(long modelId, String bizModelNum) {
        // Same lookup pattern as getFieldId, but only for the biz model, with 0L when it is not
        // found.
        return (Long)EpbsThreadCache.get("getBizModelId", modelId, bizModelNum, ()->{
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum);
            return bizModelBean != null ? bizModelBean.getId() : 0L;
        });
    }

    /**
     * Appends one emr_export_scheme_mems object per member of each entry without saving anything;
     * the caller saves the list. Entries that are null or have no members add nothing.
     */
    public static void addSchemeDimensionMemDyos(List<DynamicObject> dynamicObjects, long modelId, long schemeId,
                                                 List<IPageDimensionEntry> pageDimensionEntryList, long groupId) {
        if (CollectionUtils.isEmpty(pageDimensionEntryList)) {
            return;
        }
        for (IPageDimensionEntry entry : pageDimensionEntryList) {
            if (entry == null || CollectionUtils.isEmpty(entry.getMembers())) {
                continue;
            }
            // dseq restarts at 0 for each entry and only counts non-null members. For example,
            // members [a, null, b] get dseq 0, none and 1. A null member still produces a row,
            // with model, scheme, group, dimension, bizmodel and fieldid set but no member data.
            int count = 0; // 维度成员序号
            long bizModelId = 0L;
            long fieldId = 0L;
            // The biz model and field ids are resolved once per entry and stamped on every row of
            // that entry. The field id is looked up only when both the biz model number and the
            // entry number are set; otherwise it stays 0L.
            if (StringUtils.isNotEmpty(entry.getBizModelNum())) {
                bizModelId = getBizModelId(modelId, entry.getBizModelNum());
                if (StringUtils.isNotEmpty(entry.getNumber())) {
                    fieldId = getFieldId(modelId, entry.getBizModelNum(), entry.getNumber());
                }
            }
            for (IDimensionMember member : entry.getMembers()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("emr_export_scheme_mems");
                obj.set("model", modelId);
                obj.set("exportscheme", schemeId);
                obj.set("group", groupId);
                if (entry.getDimension() != null) {
                    obj.set("dimension", entry.getDimension().getId());
                }
                if (member != null) {
                    obj.set("member", member.getId());
                    obj.set("range", member.getScope());
                    obj.set("view", member.getViewId());
                    obj.set("dseq", count++);
                    if (member.getPropertyValue() != null) {
                        obj.set("property", member.getPropertyValue().getPropId());
                        obj.set("filtercondition", member.getPropertyValue().getFilterCondition());
                    }
                }
                obj.set("bizmodel", bizModelId);
                obj.set("fieldid", fieldId);
                dynamicObjects.add(obj);
            }
        }
    }

    /**
     * Rebuilds the entries of a scheme as a map from group id to entry list, where group 0 holds
     * the fixed-report entries and other keys hold template groups.
     */
    public static Map<Long, List<IPageDimensionEntry>> genPageDimensionEntryMap(long modelId, long exportSchemeId) {
        Map<Long, List<IPageDimensionEntry>> pageDimensionEntryMap = new LinkedHashMap<>(16);
        // key为template_group_id
        QFilter filter = new QFilter("exportscheme", "=", exportSchemeId);
        filter.and("model", "=", modelId);
        // Rows come back sorted by dseq, so each group's list keeps member order. Because dseq
        // restarts per entry, rows of different dimensions are interleaved (0,0,1,...), and
        // groupDynamicObjectList separates them again. groupingBy uses a plain map, so the order
        // of groups follows that map, not the query.
        Map<Long, List<DynamicObject>> groupIdMap = QueryServiceHelper.query("emr_export_scheme_mems",
                "model,dimension,member,exportscheme,group,range,view,dseq,property,filtercondition,bizmodel,fieldid",
                filter.toArray(),"dseq").stream()
                .collect(Collectors.groupingBy(dyo -> dyo.getLong("group")));
        groupIdMap.forEach((groupId, dyos) -> {
            // Only groups that IDUtils.isNotNull accepts are treated as templates, which changes
            // the grouping key used in groupDynamicObjectList.
            pageDimensionEntryMap.put(groupId, genPageDimensionEntryList(modelId, dyos, (IDUtils.isNotNull(groupId))));
        });
        return pageDimensionEntryMap;
    }

    /**
     * Splits rows into per-entry lists, keeping the first-seen order of keys and the incoming
     * order of rows. Template rows are keyed by dimension, biz model and field, e.g. "101|5|7", so
     * two template entries on the same dimension but different fields stay apart. Fixed-report
     * rows are keyed by dimension alone.
     */
    public static Map<String, List<DynamicObject>> groupDynamicObjectList(List<DynamicObject> dynamicObjects, boolean isTemplate) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return map;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            String uniqueKey;
            if (isTemplate) {
                uniqueKey = String.join("|", dynamicObject.getString("dimension")
                        , dynamicObject.getString("bizmodel"), dynamicObject.getString("fieldid"));
            } else {
                uniqueKey = dynamicObject.getString("dimension");
            }
            map.computeIfAbsent(uniqueKey, key -> new ArrayList<>(16)).add(dynamicObject);
        }
        return map;
    }

    /**
     * Builds one entry per key from groupDynamicObjectList. Dimension, biz model and field come
     * from the first row of each group only, since all rows of a group share them.
     */
    public static List<IPageDimensionEntry> genPageDimensionEntryList(Long modelId, List<DynamicObject> exportDimensionEntries, boolean isTemplate) {
        Map<String, List<DynamicObject>> map = groupDynamicObjectList(exportDimensionEntries, isTemplate);
        List<IPageDimensionEntry> pageDimEntryList = new ArrayList<>(map.size());
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        map.forEach((key, value) -> {
            boolean isFirst = true;
            IDimension dimension = null;
            IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
            for (DynamicObject dynamicObject : value) {
                if (isFirst) {
                    long dimId = dynamicObject.getLong("dimension");
                    dimension = genDimension(modelCache, dimId);
                    fillBizModelAndFieldInfo(pageDimensionEntry, modelCache, dynamicObject.getLong("bizmodel"), dynamicObject.getLong("fieldid"));
                    isFirst = false;
                }
                // If the dimension could not be resolved, genDimensionMember returns null for
                // every row. The entry is then still added, with no members and no dimension set.
                IDimensionMember member = genDimensionMember(modelId, dimension, dynamicObject);
                // 属性可能不存在
                if (member != null) {
                    pageDimensionEntry.addOneMember(member);
                }
            }
            if (dimension != null) {
                pageDimensionEntry.setDimension(dimension);
            }
            pageDimEntryList.add(pageDimensionEntry);
        });
        return pageDimEntryList;
    }

    /**
     * Rebuilds one member from a row. A non-zero property id makes it a property member and takes
     * priority over the member id; otherwise a resolvable member id makes a plain member. Null is
     * returned when the dimension or row is null, when the property is no longer in the property
     * cache, or when neither id is set or the member is not found.
     */
    public static IDimensionMember genDimensionMember(long modelId, IDimension dimension, DynamicObject memberObj) {
        if (dimension == null || memberObj == null) {
            return null;
        }
        IDimensionMember dimensionMember = null;
        long memId = memberObj.getLong("member");
        long propId = memberObj.getLong("property");
        long viewId = memberObj.getLong("view");
        int scope = memberObj.getInt("range");
        if (IDUtils.isNotNull(propId)) {
            // 成员为属性
            PropBean propBean = EpbsPropCacheHelper.get(modelId, dimension.getNumber()).getProp(propId);
            if (propBean == null) {
                return null;
            }
            String filterCondition = memberObj.getString("filtercondition");
            PropertyValueEntry propertyValueEntry = null;
            String number = null;
            // A stored filter condition means a fixed-range property selection. The entry then
            // carries the property's own number and no property value; otherwise the member id is
            // read as a property value id.
            if (StringUtils.isNotEmpty(filterCondition)) {
                // 固定范围
                propertyValueEntry = new PropertyValueEntry(null, null, null, propBean.getId(),
                        propBean.getNumber(), filterCondition, scope);
                number = propBean.getNumber();
            } else {
                if (IDUtils.isNotNull(memId)) {
                    IPropValue propValue = propBean.getPropValue(memId);
                    if (propValue != null) {
                        propertyValueEntry = new PropertyValueEntry(propValue.getId(), propValue.getNameString(),
                                propValue.getNumber(), propBean.getId(), propBean.getNumber(), null, scope);
                        number = propValue.getNumber();
                    }
                }
            }
            // When neither branch found a value, the member is still created with a null number
            // and a null property value entry.
            if (propertyValueEntry != null) {
                propertyValueEntry.setPropId(propId);
            }
            dimensionMember = new EmrDefaultDimMember(null, null, number, scope);
            dimensionMember.setType(QuoteTypeEnum.PROPERTY.getValue());
            dimensionMember.setPropertyValue(propertyValueEntry);
        } else if (IDUtils.isNotNull(memId)) {
            // 成员类型
            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, dimension.getNumber(), memId);
            if (memberBean != null) {
                dimensionMember = new EmrDefaultDimMember(memberBean.getId(), memberBean.getNameString(),
                        memberBean.getNumber(), scope);
                dimensionMember.setType(QuoteTypeEnum.MEMBER.getValue());
            }
        }
        // 填充视图数据
        if (dimensionMember != null && IDUtils.isNotNull(viewId)) {
            ViewBean viewBean = EpbsThreadCache.findViewBeanById(modelId, viewId);
            if (viewBean != null) {
                DomainProvider.fillViewInfo(dimensionMember, viewId, viewBean.getNumber());
            }
        }
        return dimensionMember;
    }

    /**
     * Sets the biz model number and field number on the entry from their ids, reversing the lookup
     * done on save. It stops silently on a zero biz model id, a missing cache, or an unknown biz
     * model; the field number is set only if the field also resolves.
     */
    public static void fillBizModelAndFieldInfo(IPageDimensionEntry pageDimensionEntry, EpbsModelCache modelCache,
                                                 long bizModelId, long fieldId) {
        if (!IDUtils.isNotNull(bizModelId) || modelCache == null) {
            return;
        }
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
        if (bizModelBean == null) {
            return;
        }
        pageDimensionEntry.setBizModelNum(bizModelBean.getNumber());
        if (IDUtils.isNotNull(fieldId)) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
            if (bizModelDim != null) {
                pageDimensionEntry.setNumber(bizModelDim.getNumber());
            }
        }
    }

    /**
     * Returns null when the cache is missing or the dimension id is unknown, and callers treat
     * null as "no dimension".
     */
    public static IDimension genDimension(EpbsModelCache modelCache, long dimId) {
        if (modelCache == null) {
            return null;
        }
        DimensionBean dimensionBean = modelCache.getDimensionById(dimId);
        if (dimensionBean == null) {
            return null;
        }
        return new DefaultDimension(dimensionBean.getId(), dimensionBean.getNameString(), dimensionBean.getNumber());
    }

    /**
     * Maps each template's group id to its entries. A later VO with the same group id replaces the
     * earlier one.
     */
    public static Map<Long, List<IPageDimensionEntry>> groupPageDimensionEntryList(List<ExportTemplateVO> exportTemplateVOList) {
        Map<Long, List<IPageDimensionEntry>> map = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(exportTemplateVOList)){
            exportTemplateVOList.forEach((vo)->{
                map.put(vo.getTemplateGroupId(), vo.getPageDimensionEntries());
            });
        }
        return map;
    }
}
