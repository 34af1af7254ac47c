/*
 * Fills and reads back the template entry grid of an export-scheme form, and keeps each template
 * group's page dimension member selections in the form's page cache. Templates come from a query
 * on emr_templateentity, either by group ids from saved export parameters or by ids picked in a
 * selection dialog. They are written row by row into the entry, together with a readable filter
 * text built from the cached page dimensions. The page cache, keyed by
 * MergePageDimManagerService.getMemberListKey(groupId), is the shared state: members must be
 * cached before a row is loaded for its filter text to appear, and getExportTemplateVO reads the
 * same key when rows are turned back into ExportTemplateVO objects. Rows that share a group id
 * share one cache entry.
 */
package kd.epm.emr.business.report.export.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.service.MergePageDimManagerService;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class ExportTemplateHelper {

    /**
     * Columns read for each template; loadExportTemplate reads every one of them, so a field used
     * there must be listed here.
     */
    public static final String TEMPLATE_SELECT_FIELDS = "id,group,number,name,templatecatalog.name";
    /**
     * Keys of the fields inside the SCHEMEENTRYENTITY entry; the custom number and name keys are
     * only read back in getExportTemplateVO, never written by loadExportTemplate.
     */
    public static final String SCHEMEENTRYENTITY_ID = "tempid";
    public static final String SCHEMEENTRYENTITY_GROUPID = "tempgroupid";
    public static final String SCHEMEENTRYENTITY_NUMBER = "tempnumber";
    public static final String SCHEMEENTRYENTITY_NAME = "tempname";
    public static final String SCHEMEENTRYENTITY_TEMPCATALOG = "tempcatalog";
    public static final String SCHEMEENTRYENTITY_CUSTOMNUM = "customnum";
    public static final String SCHEMEENTRYENTITY_CUSTOMNAME = "customname";

    /**
     * Entry field holding the page member text built by getTempPageMemText.
     */
    public static final String FILTERMEMBER = "filtermember";
    public static final String SCHEMEENTRYENTITY = "schemeentryentity";

    /**
     * Close callback key passed to the template selection dialog opened by openSelectTemplatePage.
     */
    public final static String CALL_BACK_LABELADD = "callBack_labeladd";

    /**
     * Always restricted to modelId. A null or empty id list adds no other filter and returns every
     * template of the model in query order, while a non-empty list matches on group or id and is
     * then put into the order of ids.
     */
    public static DynamicObjectCollection queryTemplateList(long modelId, List<Long> ids, boolean isGroup) {
        QFilter filter = new QFilter("model", "=", modelId);

        if (CollectionUtils.isNotEmpty(ids)) {
            filter.and(new QFilter(isGroup ? "group" : "id", "in", ids));
        }
        DynamicObjectCollection result = QueryServiceHelper.query("emr_templateentity",
                TEMPLATE_SELECT_FIELDS, filter.toArray());
        return reorderByIds(result, ids, isGroup);
    }

    /**
     * Builds a map from each row's matchField value to the row, then walks ids, so the output
     * follows ids: for ids [30, 10] and rows with 10 and 30, the result is 30 then 10. Ids with no
     * row are skipped, and a duplicate id repeats the same row. When several rows share a match
     * value, only the last one put in the map is kept.
     */
    private static DynamicObjectCollection reorderByIds(DynamicObjectCollection result, List<Long> ids,
                                                         boolean isGroup) {
        if (result == null || result.isEmpty() || CollectionUtils.isEmpty(ids)) {
            return result;
        }
        String matchField = isGroup ? "group" : "id";
        Map<Long, DynamicObject> resultMap = new HashMap<>(result.size());
        for (DynamicObject dyo : result) {
            resultMap.put(dyo.getLong(matchField), dyo);
        }
        DynamicObjectCollection ordered = new DynamicObjectCollection();
        for (Long id : ids) {
            DynamicObject dyo = resultMap.get(id);
            if (dyo != null) {
                ordered.add(dyo);
            }
        }
        return ordered;
    }

    /**
     * Caches each template's page dimension entries before querying, because loadExportTemplate
     * reads the filter text back from the page cache. With no templates, templateList stays null
     * and loadExportTemplate only empties the grid.
     */
    public static void loadExportTemplateByParamVO(AbstractFormPlugin plugin, ReportExportParamVO exportParamVO) {
        List<Long> groupIds = new ArrayList<>(16);
        exportParamVO.getExportTemplateList().forEach(t -> {
            groupIds.add(t.getTemplateGroupId());

            if (CollectionUtils.isNotEmpty(t.getPageDimensionEntries())) {
                cachePageMember(t.getPageDimensionEntries(), t.getTemplateGroupId(), plugin.getPageCache());
            }
        });
        DynamicObjectCollection templateList = null;
        if (CollectionUtils.isNotEmpty(groupIds)) {
            templateList = queryTemplateList(exportParamVO.getExportContext().getModelId(), groupIds, true);
        }
        loadExportTemplate(plugin, templateList, exportParamVO.getExportContext().getModelId());
    }

    public static void selectTemplateCallBack(AbstractFormPlugin plugin, long modelId, Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            // Primary keys are cast to Long, so the selection list must return Long keys.
            List<Long> ids = rows.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
            loadExportTemplate(plugin, queryTemplateList(modelId, ids, false), modelId);
        }
    }

    /**
     * Replaces the whole entry: old rows are deleted first, so a null or empty list leaves an
     * empty grid, which updateView still refreshes.
     */
    public static void loadExportTemplate(AbstractFormPlugin plugin, DynamicObjectCollection templateList, long modelId) {
        IDataModel dataModel = plugin.getView().getModel();
        dataModel.deleteEntryData(SCHEMEENTRYENTITY);
        if (CollectionUtils.isNotEmpty(templateList)) {
            // Rows are created in one batch and then filled by index, so row i holds element i of
            // templateList.
            dataModel.batchCreateNewEntryRow(SCHEMEENTRYENTITY, templateList.size());
            dataModel.beginInit();
            for (int i = 0; i < templateList.size(); i++) {
                DynamicObject dyo = (DynamicObject) templateList.get(i);
                dataModel.setValue(SCHEMEENTRYENTITY_ID, dyo.getLong("id"), i);
                dataModel.setValue(SCHEMEENTRYENTITY_GROUPID, dyo.getLong("group"), i);
                dataModel.setValue(SCHEMEENTRYENTITY_NUMBER, dyo.get("number"), i);
                dataModel.setValue(SCHEMEENTRYENTITY_NAME, dyo.getString("name"), i);
                dataModel.setValue(SCHEMEENTRYENTITY_TEMPCATALOG, dyo.getString("templatecatalog.name"), i);
                // The filter text is written only when the cache has entries for the row's group;
                // a null text leaves the cell as created.
                String text = getTempPageMemTextByGroupId(plugin, dyo.getLong("group"), modelId);
                if (text != null) {
                    dataModel.setValue(FILTERMEMBER, text, i);
                }
            }
            dataModel.endInit();
        }
        plugin.getView().updateView(SCHEMEENTRYENTITY);
    }

    public static String getTempPageMemTextByGroupId(AbstractFormPlugin plugin, Long groupId, long modelId) {
        return getTempPageMemText(modelId, getPageDimEntryListFromCache(groupId, plugin.getPageCache()));
    }

    /**
     * Produces one "field：members；" pair for each entry whose F7 result is not null, with
     * full-width separators; for example, two such entries give "A：x；B：y；". A null or empty list
     * gives null, while a list where every F7 result is null gives an empty string.
     */
    public static String getTempPageMemText(long modelId, List<IPageDimensionEntry> pageDimList) {
        if (CollectionUtils.isNotEmpty(pageDimList)) {
            StringBuilder sb = new StringBuilder();
            for (IPageDimensionEntry entry : pageDimList) {
                MultiF7Result f7Result = MergePageDimManagerService.pageDimToMultiF7Result(entry, modelId);
                if (f7Result != null) {
                    String fieldText = MergePageDimManagerService.getDimFieldName(entry, modelId);
                    sb.append(fieldText).append("：").append(f7Result).append("；");
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Does nothing without a report scheme id. Otherwise the selector is limited to the scheme's
     * template groups, opened with read-write data permission, and pre-selects the template ids
     * already in the grid.
     */
    public static void openSelectTemplatePage(AbstractFormPlugin plugin, long modelId, Long rptSchemeId) {
        if (IDUtils.isNull(rptSchemeId)) {
            return;
        }
        List<Long> groupIds = ReportSchemeProvider.getSchemeTemplateGroups(rptSchemeId);
        List<Object> selectedIds = Arrays.asList(plugin.getView().getModel().getEntryEntity(SCHEMEENTRYENTITY).stream().map(e -> (e.getLong(SCHEMEENTRYENTITY_ID))).toArray());
        TemplateProcessHelper.showFormTemplateSelect(plugin.getView(), modelId, groupIds, DataPermTypeEnum.READ_WRITE, selectedIds, new CloseCallBack(plugin, CALL_BACK_LABELADD), true);
    }

    /**
     * One ExportTemplateVO per grid row, in grid order.
     */
    public static List<ExportTemplateVO> getExportTemplateList(AbstractFormPlugin plugin) {
        List<ExportTemplateVO> templateVOList = new ArrayList<>(16);
        plugin.getView().getModel().getEntryEntity(SCHEMEENTRYENTITY).forEach(dyo -> {
            templateVOList.add(getExportTemplateVO(dyo, plugin.getPageCache()));
        });
        return templateVOList;
    }

    /**
     * Custom number and name come from the row; page dimensions come only from the cache and are
     * set only when the cached list is non-empty. A new object is returned each time.
     */
    public static ExportTemplateVO getExportTemplateVO(DynamicObject dyo, IPageCache pageCache) {
        ExportTemplateVO exportTemplateVO = new ExportTemplateVO();
        long groupId = dyo.getLong(SCHEMEENTRYENTITY_GROUPID);
        exportTemplateVO.setTemplateGroupId(groupId);
        exportTemplateVO.setCustomNum(dyo.getString(SCHEMEENTRYENTITY_CUSTOMNUM));
        exportTemplateVO.setCustomName(dyo.getLocaleString(SCHEMEENTRYENTITY_CUSTOMNAME));
        List<IPageDimensionEntry> entryList = getPageDimEntryListFromCache(groupId, pageCache);
        if (CollectionUtils.isNotEmpty(entryList)) {
            exportTemplateVO.setPageDimensionEntries(entryList);
        }
        return exportTemplateVO;
    }

    /**
     * Opens the modal member form for the selected row. It passes the model id, the template id,
     * the serialized set of dimension numbers from areaElementInfoMap and, when the row's group
     * has cached members, those members serialized; the result comes back under
     * "call_back_page_member".
     */
    public static void showTemplatePageMemFrom(AbstractFormPlugin plugin, long modelId, Map<String, AreaElementInfo> areaElementInfoMap) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("emr_export_pagemem");
        Map<String, Object> params = new HashMap<>(16);
        params.put("KEY_MODEL_ID", modelId);
        DynamicObject dynamicObject = ExportSchemeSelectionHelper.getSelectDynamicObject(plugin, SCHEMEENTRYENTITY);
        ExportTemplateVO exportTemplateVO = getExportTemplateVO(dynamicObject, plugin.getPageCache());
        if (exportTemplateVO != null && CollectionUtils.isNotEmpty(exportTemplateVO.getPageDimensionEntries())) {
            params.put("param_export_page_dim_mems", ObjectSerialUtil.toByteSerialized(exportTemplateVO.getPageDimensionEntries()));
        }
        params.put("param_export_template_id", dynamicObject.getLong(SCHEMEENTRYENTITY_ID));
        // A set, so a dimension number shared by several areas is sent once.
        Set<String> reportDims = new HashSet<>(16);
        areaElementInfoMap.forEach((k, v) -> {
            reportDims.add(v.getNumber());
        });
        params.put("param_export_dims", ObjectSerialUtil.toByteSerialized(reportDims));
        showParam.setCustomParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "call_back_page_member");
        showParam.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParam);
    }

    /**
     * Acts only on String return data holding the serialized member list. It updates the selected
     * row's filter text and refreshes that cell, then replaces the group's cache entry, so an
     * empty result clears both the text and the cache.
     */
    public static void callBackPageMember(AbstractFormPlugin plugin, Object returnData, long modelId) {
        if (returnData instanceof String) {
            List<IPageDimensionEntry> pageDimeEntryList = (List<IPageDimensionEntry>) ObjectSerialUtil.deSerializedBytes((String) returnData);
            DynamicObject selDyo = ExportSchemeSelectionHelper.getSelectDynamicObject(plugin, SCHEMEENTRYENTITY);
            int selectRow = ExportSchemeSelectionHelper.getSelectRow(plugin, SCHEMEENTRYENTITY);
            long groupId = selDyo.getLong(SCHEMEENTRYENTITY_GROUPID);

            IDataModel dataModel = plugin.getView().getModel();
            dataModel.beginInit();
            dataModel.setValue(FILTERMEMBER, getTempPageMemText(modelId, pageDimeEntryList), selectRow);
            dataModel.endInit();
            plugin.getView().updateView(FILTERMEMBER, selectRow);
            cachePageMember(pageDimeEntryList, groupId, plugin.getPageCache());
        }
    }

    /**
     * Stores the list serialized under the group's key. A null or empty list removes the key
     * instead, so getPageDimEntryListFromCache then returns null rather than an empty list.
     */
    public static void cachePageMember(List<IPageDimensionEntry> pageDimeEntryList, long groupId, IPageCache pageCache) {
        if (CollectionUtils.isNotEmpty(pageDimeEntryList)) {
            pageCache.put(MergePageDimManagerService.getMemberListKey(groupId), ObjectSerialUtil.toByteSerialized(pageDimeEntryList));
        } else {
            pageCache.remove(MergePageDimManagerService.getMemberListKey(groupId));
        }
    }

    /**
     * Returns null when nothing is cached for the group.
     */
    public static List<IPageDimensionEntry> getPageDimEntryListFromCache(long groupId, IPageCache pageCache) {
        String memberListKey = MergePageDimManagerService.getMemberListKey(groupId);
        if (pageCache.get(memberListKey) == null) {
            return null;
        }
        return (List<IPageDimensionEntry>) ObjectSerialUtil.deSerializedBytes(pageCache.get(memberListKey));
    }

    /**
     * When the colNum cell is cleared, drops the cached members of the selected row's group, so
     * later exports and the member form no longer see them; with no selected row nothing happens.
     */
    public static void clearSelectMemberCaches(PropertyChangedArgs e, AbstractFormPlugin plugin, String colNum) {
        if (isClearChange(e, colNum)) {
            DynamicObject dynamicObject = ExportSchemeSelectionHelper.getSelectDynamicObject(plugin, SCHEMEENTRYENTITY);
            if (dynamicObject != null) {
                cachePageMember(null, dynamicObject.getLong(SCHEMEENTRYENTITY_GROUPID), plugin.getPageCache());
            }
        }
    }

    /**
     * Looks only at the first change in the change set. It is true when the property is colNum,
     * the new value is null or prints as empty, and the old value was not null; for example, old
     * "A：x；" with new "" gives true, and old null with new "" gives false.
     */
    public static boolean isClearChange(PropertyChangedArgs e, String colNum) {
        return e.getProperty().getName().equals(colNum) && (e.getChangeSet()[0].getNewValue() == null
                || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) && e.getChangeSet()[0].getOldValue() != null;
    }
}
