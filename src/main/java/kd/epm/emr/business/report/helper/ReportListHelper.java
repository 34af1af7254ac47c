/*
 * Opens the report list page as a list form, or brings it to the front if the page is already
 * open, and turns a serialized open parameter into a user memory bean that presets the report
 * scheme and its dimension values. showReportListForm puts the parameter's string form and any
 * extra entries into the custom params, then hands off to showListForm. showListForm looks for an
 * open page by the given page id before it creates a new one. getUserMemoryBeanFromCustomParam
 * parses the string back with ReportListOpenParam.fromJson and checks the model id against an
 * optional set of allowed model ids.
 */
package kd.epm.emr.business.report.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.epm.emr.business.report.model.ReportListOpenParam;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ReportListHelper {

    /**
     * 打开报表列表
     */
    public static void showReportListForm(IFormView currentView, ReportListOpenParam param, Map<String, Object> extraParams, String pageId) {

        Map<String, Object> customParams = new HashMap<>(16);
        if (param != null) {
            customParams.put("report_list_open_param", param.toString());
        }
        // Extra params are added after the open parameter, so an extra entry under
        // report_list_open_param replaces it.
        if (extraParams != null) {
            customParams.putAll(extraParams);
        }
        showListForm(currentView, customParams, "emr_report_list", "emr_reportlistentity", pageId);
    }

    public static void showListForm(IFormView currentView, Map<String, Object> customParams, String formId, String billEntityId, String pageId) {
        // A null view opens nothing and raises no error.
        if (currentView == null) {
            return;
        }


        IFormView mainPageView = currentView.getMainView();
        // The page id is the lookup key, so a second call with the same id activates the open page
        // instead of opening a copy.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {  // 已经打开list页面
            if (mainPageView != null) {
                IFormView pageView = mainPageView.getView(pageId);
                if (pageView != null) {
                    pageView.activate();
                    currentView.sendFormAction(pageView);
                }
            }
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId(formId);
            listShowParameter.setCustomParams(customParams);
            listShowParameter.setBillFormId(billEntityId);
            // The fixed page id set here is what lets a later call find this page through getView.
            listShowParameter.setParentPageId(currentView.getPageId());
            listShowParameter.setPageId(pageId);

            // A top-level view with no parent opens the list from itself.
            IFormView parentView = currentView.getParentView();
            if (parentView == null) {
                parentView = currentView;
            }
            // The open style uses the app id from the current view's show parameter, not the
            // parent's.
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(listShowParameter, parentView, currentView.getFormShowParameter().getAppId());
            parentView.showForm(listShowParameter);
            currentView.sendFormAction(parentView);
        }

    }


    /**
     * 从自定义报表参数中转为 UserMemoryBean
     */
    public static UserMemoryBean getUserMemoryBeanFromCustomParam(String listParam, Supplier<Collection<Long>> modelSupplier) {
        // Null is returned when listParam is empty, when parsing gives null or no model id, or
        // when the model is not among the allowed ids.
        UserMemoryBean userMemoryBean = null;
        if (StringUtils.isNotEmpty(listParam)) {
            ReportListOpenParam openParam = ReportListOpenParam.fromJson(listParam);
            if (openParam != null && IDUtils.isNotNull(openParam.getModelId())) {
                // A null supplier, or a supplier that returns null, turns off the model check.
                if (modelSupplier != null) {
                    Collection<Long> effectiveModelIds = modelSupplier.get();
                    if (effectiveModelIds != null && !effectiveModelIds.contains(openParam.getModelId())) {
                        return null;
                    }
                }
                userMemoryBean = new UserMemoryBean(new UserMemoryProp(AppTypeEnum.EMR.getAppId(), "emr_report_list"));
                userMemoryBean.setModelId(openParam.getModelId());
                userMemoryBean.getProp().setF7Fields(Arrays.asList("rptscheme", "dimvals"));
                Long schemeId = openParam.getSchemeId();

                // Without a scheme id, the bean carries only the model id and the F7 field list.
                if (IDUtils.isNotNull(schemeId)) {  // 默认方案
                    userMemoryBean.putLinkValue("rptscheme", schemeId);
                    JSONObject json = new JSONObject();
                    if (IDUtils.isNotNull(openParam.getTemplateActiveId())) { // 主界面主模版
                        json.put("templateActiveId", openParam.getTemplateActiveId());
                    }
                    if (IDUtils.isNotNull(openParam.getEntityActiveId())) { // 模版主实体
                        json.put("entityActiveId", openParam.getEntityActiveId());
                    }

                    if (MapUtils.isNotEmpty(openParam.getDimMemIdMap())) {
                        // The entity view id replaces the scheme's main dimension entry, and it
                        // does so inside openParam's own map.
                        if (IDUtils.isNotNull(openParam.getEntityViewId())) { // 模版对应的组织 视图切换
                            String mainDImNum = ReportSchemeProvider.getMainDImNum(schemeId);
                            openParam.getDimMemIdMap().put(mainDImNum, openParam.getEntityViewId());
                        }

                        // Only dimensions listed for the scheme are copied, in that list's order,
                        // and null members are skipped. For example, map {A:1, B:null} with scheme
                        // dimensions [A, B, C] gives {A:1}.
                        LinkedHashMap<String, String> reportRecordDimMap = ReportSchemeProvider.getReportRecordDimMap(schemeId);
                        for (String dimNum : reportRecordDimMap.keySet()) {
                            Long memId = openParam.getDimMemIdMap().get(dimNum); // 当前组织 数据
                            if (IDUtils.isNotNull(memId)) {
                                json.put(dimNum, memId);
                            }
                        }
                    }

                    // The dimvals value is replaced even when json is empty.
                    userMemoryBean.replaceJson("dimvals", json);
                }
            }
        }
        return userMemoryBean;
    }

}
