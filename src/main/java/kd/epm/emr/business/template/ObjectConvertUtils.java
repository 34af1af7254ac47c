/*
 * Converts dimension and member objects from several sources (report-record members, epbs beans,
 * dynamic objects, selected members) into spread-model dimensions and members or template members,
 * and builds export parameters from a list of report rows. The export path starts in
 * reportList2ReportExportParamVO: it creates an ExportContext, keeps one ExportTemplateVO per
 * template group, and gathers each page dimension's members across all reports through
 * distinctListAdd. It then turns that map into page dimension entries with
 * getDimEntryFromRecordDimMemSetMap. All methods are static and share no state.
 */
package kd.epm.emr.business.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.spread.model.DimMember;
import kd.epm.emr.common.spread.model.Dimension;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.range.strategy.SimpleItem;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;

public class ObjectConvertUtils {

    /**
     * Wraps a template dimension in a spread-model Dimension. Only its name and number are copied;
     * the unique code and the field number and name come from the caller.
     */
    public static IDimension toIDimension(kd.epm.emr.business.template.dimension.IDimension d, String fieldNum, String fieldName,
                                          String uqCode) {
        return new Dimension(d.getName(), d.getNumber(), uqCode, fieldNum, fieldName);
    }

    /**
     * Copies name, number, view number, parent number and view id from a report-record member. The
     * third DimMember constructor argument is null here and in every other member built in this
     * class.
     */
    public static IDimMember toDimMember(ReportRecordDimMember m, IDimension dim) {
        IDimMember member = new DimMember(m.getName(), m.getNumber(), null, dim);
        member.setViewNumber(m.getViewNumber());
        member.setParentNum(m.getParentNum());
        member.setViewId(m.getViewId());
        return member;
    }

    /**
     * Like the report-record overload, but no view id is copied, only the view number and parent
     * number.
     */
    public static IDimMember toDimMember(IDimensionMember m, IDimension dim) {
        IDimMember member = new DimMember(m.getName(), m.getNumber(), null, dim);
        member.setViewNumber(m.getViewNumber());
        member.setParentNum(m.getParentNum());
        return member;
    }

    /**
     * The view number comes from the caller, not the bean. The parent number is set only when the
     * bean has a parent object; otherwise it keeps the DimMember default.
     */
    public static IDimMember toDimMember(MemberBean m, IDimension dim, String viewNumber) {
        IDimMember member = new DimMember(m.getNameString(), m.getNumber(), null, dim);
        member.setViewNumber(viewNumber);
        if(m.getParent() != null) {
            member.setParentNum(m.getParent().getNumber());
        }
        return member;
    }

    /**
     * Reads the fields "name", "number", "longnumber" and "id" from the dynamic object. The parent
     * number is derived from the long number rather than read directly, and no view number is set.
     */
    public static IDimMember toDimMember(DynamicObject m, IDimension dim) {
        IDimMember member = new DimMember(m.getString("name"), m.getString("number"), null, dim);
        member.setParentNum(getParentNum(m.getString("longnumber")));
        member.setId(m.getLong("id"));
        return member;
    }

    /**
     * Builds a member with a null name, keeping only the number, the given view number and a
     * parent number derived from the bean's long number.
     */
    public static IDimMember memBeanToDimMember(MemberBean m, IDimension dim, String viewNum) {
        IDimMember member = new DimMember(null, m.getNumber(), null, dim);
        member.setViewNumber(viewNum);
        member.setParentNum(getParentNum(m.getLongNumber()));
        return member;
    }

    /**
     * Creates a dimension from the name and number only, with a null unique code.
     */
    public static IDimension dimBeanToIDimension(DimensionBean bean) {
        return new Dimension(bean.getNameString(), bean.getNumber(), null);
    }

    public static IDimension dimBeanToIDimension(DimensionBean bean, String uqCode, Set<String> relatedAreas) {
        Dimension dimension = new Dimension(bean.getNameString(), bean.getNumber(), uqCode);
        // relatedAreas must not be null, because its elements are added into the new dimension's
        // own related-area set.
        dimension.getRelatedAreas().addAll(relatedAreas);
        return dimension;
    }

    /**
     * Keeps only the item's number and the supplied view number; name and parent stay unset.
     */
    public static IDimMember toIDimMember(SimpleItem simpleItem, IDimension dim, String viewNum) {
        IDimMember member = new DimMember(null, simpleItem.getNumber(), null, dim);
        member.setViewNumber(viewNum);
        return member;
    }

    /**
     * Delegates to ReportRecordDimMember, so every conversion in this class derives the parent
     * number from a long number in the same way.
     */
    public static String getParentNum(String longNumber) {
        return ReportRecordDimMember.getParentNum(longNumber);
    }

    /**
     * Returns null for a null selection. Otherwise it creates a member with range RangeEnum.ONLY
     * and copies type, offset, parent, view, scope and long number.
     */
    public static IDimensionMember selectedMem2DimMem(EpbsSelectedMember selectedMember) {
        EmrDefaultDimMember dfMember = null;
        if(selectedMember != null){
            dfMember = new EmrDefaultDimMember(IDUtils.toLong(selectedMember.getId()), selectedMember.getName(), selectedMember.getNumber(), RangeEnum.ONLY.getIndex());
            dfMember.setType(selectedMember.getType());
            dfMember.setOffset(selectedMember.getOffset());
            dfMember.setParentNum(selectedMember.getParentNumber());
            dfMember.setViewId(selectedMember.getViewId());
            dfMember.setViewNumber(selectedMember.getViewNumber());
            dfMember.setScope(selectedMember.getScope());
            dfMember.setLongNumber(selectedMember.getLongNumber());
            // Runs after the constructor has set the raw name, so the name VarLogicHelper derives
            // from that name and the offset overwrites it.
            dfMember.setName(VarLogicHelper.getNameByOffset(selectedMember.getName(), selectedMember.getOffset()));
        }
        return dfMember;
    }

    /**
     * Used by getDimEntryFromRecordDimMemSetMap to turn a cached DimensionBean into a
     * DefaultDimension that carries its id, name and number.
     */
    private static kd.epm.emr.business.template.dimension.IDimension toIDimension(DimensionBean dimension) {
        return new DefaultDimension(dimension.getId(), dimension.getNameString(), dimension.getNumber());
    }

    /**
     * The export context is always set, even when reportList is null or empty. In that case the
     * template list and page dimension entries are left unset.
     */
    public static ReportExportParamVO reportList2ReportExportParamVO(Long modelId, Long schemeId,
                                                                List<DynamicObject> reportList,
                                                                EmrModelCache modelCache) {
        ReportExportParamVO reportExportParamVO = new ReportExportParamVO();
        // exportContext 设置为 modelId 和 schemeId
        reportExportParamVO.setExportContext(createExportContext(modelId, schemeId));

        if (CollectionUtils.isNotEmpty(reportList)) {
            LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(schemeId);
            //设置模板组
            List<ExportTemplateVO> selectedTemplates = new ArrayList<>(16);
            // Keyed by record dimension key; each list holds that dimension's members in
            // first-seen order, without duplicates.
            Map<String, List<ReportRecordDimMember>> recordDimMemsMap = new HashMap<>();
            for (DynamicObject dyo : reportList) {
                ExportTemplateVO exportTemplateVO = new ExportTemplateVO();
                exportTemplateVO.setTemplateGroupId(dyo.getLong("template.group"));
                //判断是否重复 (ExportTemplateVO has no equals: compare the group)
                if (selectedTemplates.stream().noneMatch(t -> t.getTemplateGroupId() == exportTemplateVO.getTemplateGroupId())) {
                    selectedTemplates.add(exportTemplateVO);
                }

                //设置页面维度和页面维度具体的成员
                Map<String, ReportRecordDimMember> recordDimMemberMap = ReportRecordHandler.collectRecordDimMemMap(dyo, modelId, recordDimMap);
                for (Map.Entry<String, ReportRecordDimMember> dimEntry : recordDimMemberMap.entrySet()) {
                    // Null members from the collected map are skipped, so they never enter a list.
                    if(null != dimEntry.getValue()){
                        if (recordDimMemsMap.containsKey(dimEntry.getKey())) {
                            distinctListAdd(recordDimMemsMap.get(dimEntry.getKey()), dimEntry.getValue());
                        } else {
                            // A mutable ArrayList is needed because later reports append to this
                            // list through distinctListAdd, which a singleton list would reject.
                            recordDimMemsMap.put(dimEntry.getKey(), new ArrayList<>(Collections.singletonList(dimEntry.getValue())));
                        }
                    }
                }
            }
            reportExportParamVO.setExportTemplateList(selectedTemplates);
            // Built only after every report has been scanned, so each page dimension entry holds
            // the union of members across all reports.
            reportExportParamVO.setPageDimensionEntries(getDimEntryFromRecordDimMemSetMap(recordDimMemsMap, modelCache));
        }
        return reportExportParamVO;
    }

    /**
     * For each dimension key, looks up the dimension in the model cache and takes the view from
     * the first member of the list. It then adds every member as an EmrDefaultDimMember with id,
     * name, number, view id and view number.
     */
    public static List<IPageDimensionEntry> getDimEntryFromRecordDimMemSetMap(Map<String, List<ReportRecordDimMember>> recordDimMemsMap, EmrModelCache modelCache) {
        List<IPageDimensionEntry> pageDimensionEntries = new ArrayList<>(16);
        for (Map.Entry<String, List<ReportRecordDimMember>> dimListEntry : recordDimMemsMap.entrySet()) {
            IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
            pageDimensionEntry.setDimension(ObjectConvertUtils.toIDimension(modelCache.getDimension(dimListEntry.getKey())));
            // The entry's view comes from the first member only; other members keep their own view
            // on the member objects.
            pageDimensionEntry.setViewId(dimListEntry.getValue().get(0).getViewId());
            pageDimensionEntry.setViewNumber(dimListEntry.getValue().get(0).getViewNumber());
            if (dimListEntry.getValue().size() > 0) {
                for (ReportRecordDimMember dimMember : dimListEntry.getValue()) {
                    EmrDefaultDimMember member = new EmrDefaultDimMember(dimMember.getId(), dimMember.getName(), dimMember.getNumber());
                    member.setViewId(dimMember.getViewId());
                    member.setViewNumber(dimMember.getViewNumber());
                    pageDimensionEntry.addOneMember(member);
                }
            }
            pageDimensionEntries.add(pageDimensionEntry);
        }
        return pageDimensionEntries;
    }

    /**
     * Model id and scheme id are set only when IDUtils.isNotNull accepts them, and packaging is
     * turned off whatever the input.
     */
    public static ExportContext createExportContext(Long modelId, Long schemeId) {
        ExportContext exportContext = new ExportContext();
        if (IDUtils.isNotNull(modelId)) {
            exportContext.setModelId(modelId);
        }
        if (IDUtils.isNotNull(schemeId)) {
            exportContext.setRptSchemeId(schemeId);
        }
        //默认为xlsx格式
        exportContext.setFileFormat(FileFormatEnum.XLSX);
        exportContext.setNeedPackage(false);
        return exportContext;
    }

    /**
     * Appends the item only when it is non-null and not already present by equals, then returns
     * the same list. Because of contains, each call takes time linear in the list size.
     */
    public static <T> List<T> distinctListAdd(List<T> list, T item){
        if( null != item && !list.contains(item)){
            list.add(item);
        }
        return list;
    }
}
