/*
 * Opens the report editing form "emr_reportprocess" from report list or template list pages,
 * either by reusing a tab that is already open or by showing a new one. Selected rows are grouped
 * by main dimension member or by template, and the factory turns each group into a report postman.
 * A page id built from a prefix, the entity or template key, the calling page id and a suffix
 * names the tab, and that id decides whether an existing tab is reused through its AppendReportTab
 * plug-ins. Opening from the report list takes an EmrDLockUtil lock keyed by that page id, and
 * this code releases it only when opening throws.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.postman.ReportPostmanFactory;
import kd.epm.emr.business.report.postman.TemplateReportPostman;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.ThrowableHelper;

public class OpenReportEditHelper {

    /**
     * 分组
     */
    public static LinkedHashMap<Long/*EntityPk/TemplatePk*/, List<DynamicObject>> groupDynamicObject(List<DynamicObject> objectList, boolean isEntityTab) {
        LinkedHashMap<Long, List<DynamicObject>> map = new LinkedHashMap<>(16); // 按实体/模板id分组
        objectList.forEach(e -> {
            // When grouping by entity the key is the main dimension member id, otherwise the
            // template id; rows with the same key share one list in their incoming order.
            Long key = isEntityTab ? e.getLong("maindimmem.id") : e.getLong("template.id");
            map.computeIfAbsent(key, k -> new ArrayList<>(16)).add(e);
        });
        // Entity groups keep the order of the incoming rows, while template groups are re-ordered
        // by the template sort order queried below.
        if (isEntityTab || map.isEmpty()) {
            return map;
        }
        // For example, if the rows hold templates 7 and 3 and template 3 has the lower sequence,
        // the result becomes {3, 7}; keys the query does not return are dropped, so an empty query
        // result gives an empty map.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_templateentity", "id", new QFilter[]{new QFilter("id", "in", map.keySet())} , getListEntryOrderBy(true));
        LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = new LinkedHashMap<>(map.size());
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dyo -> {
                linkedHashMap.put(dyo.getLong("id"), map.get(dyo.getLong("id")));
            });
        }
        return linkedHashMap;
    }

    public static String getListEntryOrderBy(boolean isTemplate) {
        // For templates, sorts by sequence, then number, then newest version first; otherwise by
        // the main member's long number, then template sequence and number.
        return isTemplate ? "sequence,number,versionnumber desc" : "maindimmem.longnumber,template.sequence,template.number";
    }

    public static void openReportByTab(IFormView view, IPageCache pageCache, List<DynamicObject> dyos, boolean isSortByTemplate, CloseCallBack closeCallBack) {
        LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = groupDynamicObject(dyos, !isSortByTemplate);
        // The cached selected row is passed on only when the rows form exactly one entity group;
        // rows from two entities, or template sorting, give null, so no template is preselected.
        Object selectListId = (!isSortByTemplate && linkedHashMap.size() == 1) ? getSelectReportList(pageCache) : null;
        linkedHashMap.forEach((k, v) -> {
            openReportFromReportListPage(view, pageCache, v, isSortByTemplate, closeCallBack, selectListId);
        });
    }

    public static void openReportFromTemplateListPage(long modelId, IFormView view, List<Long> ids, String caption, Object templateId) {
        // A null postman from the factory shows a tip asking the user to select rows; the page id
        // always uses the entity-tree prefix here.
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanByTemplate(modelId, ids);
        if (postman != null) {
            postman.setSelectTemplateId(templateId);
            String menuPageID = genReportEditPageId(postman, view, true);
            openReportByReportPostman(view, postman, () -> getCommonFormShowParameter(postman, menuPageID, caption, null), menuPageID);
        } else {
            view.showTipNotification(ResManager.loadKDString("请选择操作数据行。", "TemplateListPlugin_0", "epm-emr-formplugin", new Object[0]));
        }
    }

    public static void openReportFromReportListPage(IFormView view, IPageCache pageCache, List<DynamicObject> dyos, boolean isSortByTemplate, CloseCallBack closeCallBack, Object selectListId) {
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostman(dyos, isSortByTemplate);
        if (selectListId != null && postman != null) {
            // Row ids are compared as strings, matching the cache, which stores the selection
            // through toString; the matched row's template id becomes the one selected in the
            // opened report.
            Optional<DynamicObject> optional =  dyos.stream().filter(e -> selectListId.equals(e.getString("id"))).findFirst();
            if (optional.isPresent()) {
                postman.setSelectTemplateId(ReportPostmanFactory.getId(optional.get(), "template"));
            }
        }
        if (postman != null) {
            String menuPageID = genReportEditPageId(postman, view, !isSortByTemplate);
            // Both lock checks on this page id must pass before the lock is taken; if either
            // fails, only a retry notice is shown and nothing opens.
            if (EmrDLockUtil.tryOpenReport(menuPageID) && EmrDLockUtil.tryOpenReportWhenSave(menuPageID)) {
                EmrDLockUtil.lockOpenReport(menuPageID);
                try {
                    // Built lazily, so the caption query and these parameters run only when a new
                    // tab is shown; it reads the first row for rptscheme, so dyos must hold at
                    // least one row.
                    Supplier<FormShowParameter> supplier = () -> {
                        String moduleName = ResManager.loadKDString("报表编制", "OpenReportEditHelper_1", "epm-emr-formplugin", new Object[0]);
                        FormShowParameter formShowParameter = getCommonFormShowParameter(postman, menuPageID, getCaption(moduleName, postman), closeCallBack);
                        formShowParameter.setCustomParam("isselectentitytab", !isSortByTemplate);
                        formShowParameter.setCustomParam("mutexisolation", "emr_reportprocess");
                        formShowParameter.setCustomParam("rptscheme", ReportPostmanFactory.getId(dyos.get(0), "rptscheme"));
                        formShowParameter.setCustomParam("listPageID", view.getPageId());
                        formShowParameter.setCustomParam("groupid", pageCache.get("groupid"));
                        return formShowParameter;
                    };
                    openReportByReportPostman(view, postman, supplier, menuPageID);
                } catch (Throwable throwable) {
                    EmrDLockUtil.unLockOpenReport(menuPageID);
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(throwable, 30));
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("前一报表操作未完成，请稍后重试。", "OpenReportEditHelper_0", "epm-emr-formplugin", new Object[0]));
            }
        }
    }

    public static void openReportByReportPostman(IFormView view, AbstractReportPostman postman, Supplier<FormShowParameter> supplier, String menuPageID) {
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        // The main view is searched first, with the parent view as fallback; if a view with this
        // page id already exists there, the postman is appended to it instead of opening a new
        // form.
        mainPageView = mainPageView == null ? parentView : mainPageView;
        if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
            appendReportTab(mainPageView, postman, view, menuPageID);
        } else {
            FormShowParameter formShowParameter = supplier.get();
            if (parentView != null) {
                // The workbench home page is skipped so the new form is parented to the
                // workbench's own parent.
                if ("emr_workbench_home".equalsIgnoreCase(parentView.getEntityId())) {
                    parentView = parentView.getParentView();
                }
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                // An independent tabbed report list opens the form in its "_submaintab_" tab
                // target; other parents get the right-side main new-tab style.
                if ("emr_indeptabreportlist".equalsIgnoreCase(parentView.getEntityId())) {
                    formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                } else {
                    OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView, view.getFormShowParameter().getAppId());
                }
                parentView.showForm(formShowParameter);
                // Pushes the queued actions to the parent view so the client shows the form.
                view.sendFormAction(parentView);
            } else {
                view.showForm(formShowParameter);
            }
        }
    }

    /**
     * Sets page id, form id, model id, caption and close callback; TemplateReportPostman also adds
     * fromQuery=true.
     */
    public static FormShowParameter getCommonFormShowParameter(AbstractReportPostman postman, String menuPageId, String caption, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(menuPageId);
        formShowParameter.setFormId("emr_reportprocess");
        formShowParameter.setCustomParam("KEY_MODEL_ID", postman.getModelId());
        if (postman instanceof TemplateReportPostman) {
            formShowParameter.setCustomParam("fromQuery", true);
        }
        formShowParameter.setCaption(caption);
        // The postman travels byte-serialized in the custom parameters, so it must be serializable
        // by ObjectSerialUtil.
        formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        formShowParameter.setCloseCallBack(closeCallBack);
        return formShowParameter;
    }

    public static void appendReportTab(IFormView mainPageView, AbstractReportPostman postman, IFormView view, String menuPageID) {
        IFormView childFormView = mainPageView.getView(menuPageID);
        childFormView.activate();
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childFormView.getService(FormViewPluginProxy.class);
        AbstractReportPostman pm = postman;
        // Every plug-in of the existing tab that implements AppendReportTab receives the postman;
        // the tab is activated first and its actions are sent afterwards.
        pluginProxy.getPlugIns().forEach(e -> {
            if (AppendReportTab.class.isAssignableFrom(e.getClass())) {
                ((AppendReportTab) e).appendReportTab(pm);
            }
        });
        view.sendFormAction(childFormView);
    }

    public static String getCaption(String preffix, AbstractReportPostman postman) {
        // Looks up the postman's entity record by its sort view key; the caption is "prefix :
        // name", for example "报表编制 : name".
        DynamicObject object = QueryServiceHelper.queryOne(postman.getEntityNum(), "id,number,name", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(postman.getSortViewPK()))});
        return String.join(" : ", preffix,  object.getString("name"));
    }

    public static String getMenuPagePrefix(boolean isFromEntityTree) {
        return isFromEntityTree ? "Prefix_Ent" : "Prefix_Template";
    }

    /**
     * Gives, for example, "Prefix_Ent_1001_page_suffix", where the key part is the template key
     * when the postman sorts by template and the main entity key otherwise; opening the same group
     * again from the same page yields the same id, so the tab is reused and the same lock key
     * applies.
     */
    public static String genReportEditPageId(AbstractReportPostman postman, IFormView view, boolean isFromEntityTree) {
        return String.join("_"
                , getMenuPagePrefix(isFromEntityTree)
                , ((postman.isSortByTemplate() ? postman.getTemplatePK(null) : postman.getMainEntityPK(null)) + "")
                , view.getPageId()
                , postman instanceof TemplateReportPostman ? TemplateReportPostman.getSuffix() : postman.getOtherDimInfo());
    }

    public static void setSelectReportList(IPageCache pageCache, Object selectListId) {
        // A null id clears the cached selection instead of storing the string "null".
        if (selectListId == null) {
            pageCache.remove("select_template_4_open_report");
        } else {
            pageCache.put("select_template_4_open_report", selectListId.toString());
        }
    }

    public static Object getSelectReportList(IPageCache pageCache) {
        return pageCache.get("select_template_4_open_report");
    }

    public static void showFormReportRecords(IFormView formView, long modelId, List<Long> selectedTemplates) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("emr_report_records");
        formShowParam.setCustomParam("KEY_MODEL_ID", modelId);
        // The template list is Base64-serialized only when it is non-empty; otherwise the
        // parameter is omitted.
        if (CollectionUtils.isNotEmpty(selectedTemplates)) {
            formShowParam.setCustomParam("selectedTemplates", SerializationUtils
                    .serializeToBase64(selectedTemplates));
        }
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParam, formView, formView.getFormShowParameter().getAppId());
        formView.showForm(formShowParam);
    }

    public static List<Long> getTemplateIds(ListSelectedRowCollection selectedRows, boolean fromReportList) {
        List<Long> templateIds = new ArrayList<>();
        // A null or empty selection returns an empty list.
        if (CollectionUtils.isNotEmpty(selectedRows)) {
            if (fromReportList) {
                // From the report list, the selected keys are report list entry ids, mapped to
                // template ids by a query in query order, so several entries of one template give
                // repeated ids.
                QueryServiceHelper.query("emr_reportlistentity", "template.id", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())})
                        .forEach(r -> templateIds.add(r.getLong("template.id")));
            } else  {
                // Elsewhere the selected primary key is itself the template id.
                selectedRows.forEach(r -> templateIds.add(IDUtils.toLong(r.getPrimaryKeyValue())));
            }
        }
        return templateIds;
    }
}
