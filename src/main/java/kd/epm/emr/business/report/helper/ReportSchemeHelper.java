/*
 * Manages report scheme records (emr_rptscheme): it deletes schemes after a chain of checks,
 * builds query filters limited to permitted schemes, builds text-edit elements into page areas,
 * and moves schemes between statuses. Deletion runs four checks in turn: status, existing
 * emr_reportentity rows, emr_artcheck references and manage permission. Each check removes
 * rejected ids from the caller's list before the next one runs, so only schemes that pass every
 * check are deleted and their cache entries invalidated. Status updates check every selected
 * scheme first, save only when no check fails, then write an operation log.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.cache.model.ReportSchemeCacheHelper;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.common.enums.RptSchemeStatusEnum;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.UserUtils;

public class ReportSchemeHelper {

    /**
     * 删除编报方案，删除前进行相关校验处理
     */
    public static EMROperationResult deleteReportSchemes(Long modelId, List<Long> ids) {
        // The ids list is changed in place, so callers must pass a modifiable list and will see
        // only the deleted ids left in it afterwards.
        EMROperationResult operationResult = new EMROperationResult();
        // The count is taken before any removal, so it reports everything requested. For example,
        // 5 requested with 2 rejected gives a bill count of 5 and 3 success ids.
        int billCount = ids.size();
        DynamicObjectCollection col = QueryServiceHelper.query("emr_rptscheme",
                "id,number,name,status", new QFilter[]{new QFilter("id", "in", ids)});
        String msg = ResManager.loadKDString("仅计划状态的编报方案可以删除，请重新选择。",
                "ReportSchemeHelper_1", "epm-emr-business", new Object[]{});
        for (DynamicObject obj : col) {
            if (!RptSchemeStatusEnum.PLAN.getValue().equals(obj.getString("status"))) {
                addOperateErrorInfo(operationResult, msg, obj);
                // The long id is boxed to Long, so List.remove(Object) is chosen and the id is
                // removed by value, not by index.
                ids.remove(obj.getLong("id"));
            }
        }
        DynamicObjectCollection hasRptRecord = QueryServiceHelper.query("emr_reportentity",
                "rptscheme.id as id,rptscheme.number as number,rptscheme.name as name", new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("rptscheme", "in", ids)});
        if (CollectionUtils.isNotEmpty(hasRptRecord)) {
            msg = ResManager.loadKDString("所选方案已产生报表记录，不允许删除。",
                    "ReportSchemeHelper_2", "epm-emr-business", new Object[]{});
            for (DynamicObject obj : hasRptRecord) {
                // remove returns true only while the id is still present. A scheme with many
                // report rows therefore gets one error, and one already rejected by the status
                // check gets none here.
                if (ids.remove(obj.getLong("id"))) {
                    addOperateErrorInfo(operationResult, msg, obj);
                }
            }
        }

        // Only ids that survived the earlier checks are queried, so a scheme rejected earlier is
        // not reported twice.
        DynamicObjectCollection refByArtCheck = QueryServiceHelper.query("emr_artcheck",
                "reportscheme.id as id,reportscheme.number as number,reportscheme.name as name", new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("reportscheme", "in", ids)});
        if (CollectionUtils.isNotEmpty(refByArtCheck)) {
            msg = ResManager.loadKDString("当前编报方案已存在勾稽设置，不允许删除。",
                    "ReportSchemeHelper_3", "epm-emr-business", new Object[]{});
            for (DynamicObject obj : refByArtCheck) {
                if (ids.remove(obj.getLong("id"))) {
                    addOperateErrorInfo(operationResult, msg, obj);
                }
            }
        }
        //不具有所选范围的管理权限，不允许删除。
        if (CollectionUtils.isNotEmpty(ids)) {
            String msg3 = ResManager.loadKDString("无所选方案的管理权，不允许删除。",
                    "ReportSchemeHelper_4", "epm-emr-business", new Object[] {});
            // Number and name for the permission error are looked up from the first query, because
            // the permission helper returns ids only.
            Map<Long, DynamicObject> idObjMap = col.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

            // The result holds the subset of ids the current user may manage in this model; every
            // id outside it is rejected.
            Collection<Long> hasPerms = ReportPermTreeHelper.getSchemesWithPerm(modelId, DataPermTypeEnum.MANAGE, ids);
            // An explicit iterator is used so ids can be removed while looping without a
            // ConcurrentModificationException.
            Iterator<Long> it = ids.iterator();
            while (it.hasNext()) {
                Long id = it.next();
                if (!hasPerms.contains(id)) {
                    addOperateErrorInfo(operationResult, msg3, idObjMap.get(id));
                    it.remove();
                }
            }
        }

        if (CollectionUtils.isNotEmpty(ids)) {
            // Deletion and cache invalidation use the same surviving ids, and the cache is cleared
            // only after the delete call.
            DeleteServiceHelper.delete("emr_rptscheme",
                    new QFilter[]{new QFilter("id", "in", ids)});
            operationResult.setSuccessPkIds(new ArrayList<>(ids));

            ReportSchemeCacheHelper.batchInvalidateCache(new HashSet<>(ids));
        }
        operationResult.setBillCount(billCount);
        return operationResult;
    }

    /**
     * Builds one error line for the operation result, with the message formatted as "number
     * name:reason", for example "S01 Budget:" followed by the reason text.
     */
    private static void addOperateErrorInfo(EMROperationResult operationResult, String msg, DynamicObject obj) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setPkValue(obj.getLong("id"));
        errorInfo.setTitle(ResManager.loadKDString("删除方案", "ReportSchemeHelper_5",
                "epm-emr-business", new Object[]{}));
        errorInfo.setMessage(obj.getString("number") + " " + obj.getString("name") + ":" + msg);
        errorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(errorInfo);
    }

    /**
     * Restricts schemes to the model and excludes status "2". When the permission helper returns
     * null, no id condition is added and every other scheme of the model matches.
     */
    public static QFilter getRptSchemeQFilter(Long modelId, DataPermTypeEnum dataPermTypeEnum){
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("status", "!=", "2"));
        Collection<Long> allBizRecords = ReportPermTreeHelper.getSchemesWithPerm(modelId, dataPermTypeEnum, null);
        if(allBizRecords != null) {
            // A non-null but empty permission collection still adds the "in" condition.
            filter.and("id", "in", allBizRecords);
        }
        return filter;
    }

    /**
     * Wraps one area element description into a text-edit element whose appearance is set through
     * a callback rather than directly.
     */
    public static Element fillValueElement(AreaElementInfo info) {
        String name = info.getName();
        String elementSign = info.getSign();
        String entityNumber = info.getEntity();
        //设置标签名字、元素、属性名称
        Element element = new TextEditElement(name, elementSign, entityNumber);
        element.setDbIgnore(true);
        // The callback receives the control's appearance object and casts it to FieldAp, so it
        // only fits field-type controls.
        element.setCustomStyle((fieldAp) -> {
            FieldAp newfilap = (FieldAp) fieldAp;
            newfilap.setQuickAddNew(false);
            newfilap.setFireUpdEvt(true);
            newfilap.setFieldTextAlign("center");
            newfilap.setTextAlign("left");
            newfilap.setHeight(new LocaleString("40px"));
            newfilap.setFontSize(14);
            Style style = new Style();
            Margin margin = new Margin();
            Padding padding = new Padding();
            // 布局
            newfilap.setLabelWidth(new LocaleString("70px"));
            padding.setTop("14px");
            margin.setTop("1px");
            margin.setBottom("10px");
            // 方向
            newfilap.setLabelDirection("v");
            padding.setRight("14px");
            margin.setRight("1px");
            // 设置布局
            style.setMargin(margin);
            style.setPadding(padding);
            newfilap.setStyle(style);
        });
        return element;
    }

    /**
     * The area is added to the page even when the info list is null or empty, giving an empty area
     * under that sign. Elements are added in the collection's iteration order.
     */
    public static void fillElementToArea(Page page, String sign, Collection<AreaElementInfo> infoList) {
        Area area = new Area(sign);
        if (CollectionUtils.isNotEmpty(infoList)) {
            infoList.forEach(e -> area.addElement(fillValueElement(e)));
        }
        page.addArea(area);
    }

    /**
     * Maps a list button key to its localized label. Any unknown key falls back to the same label
     * as btn_enable.
     */
    public static MultiLangEnumBridge getBtnName(String btnKey) {
        MultiLangEnumBridge btnName = null;
        switch (btnKey) {
            case "btn_enable":
                btnName = new MultiLangEnumBridge("发布", "ReportSchemeListPlugin_15", "epm-emr-formplugin");
                break;
            case "btn_disable":
                btnName = new MultiLangEnumBridge("取消发布", "ReportSchemeListPlugin_16", "epm-emr-formplugin");
                break;
            case "btn_close":
                btnName = new MultiLangEnumBridge("锁定", "ReportSchemeListPlugin_17", "epm-emr-formplugin");
                break;
            case "btn_cancelclose":
                btnName = new MultiLangEnumBridge("取消锁定", "ReportSchemeListPlugin_18", "epm-emr-formplugin");
                break;
            default:
                btnName = new MultiLangEnumBridge("发布", "ReportSchemeListPlugin_15", "epm-emr-formplugin");
        }
        return btnName;
    }

    /**
     * Returns null on success, or a localized message describing the first failed check. When a
     * message is returned, nothing has been saved.
     */
    public static String updateStatus(Set<Long> ids, String btnKey, RptSchemeStatusEnum status) {
        MultiLangEnumBridge btnName = getBtnName(btnKey);

        // The full objects are loaded, not just queried, because their status, modifier and modify
        // time are changed and saved below.
        DynamicObject[] selectedSchemes = BusinessDataServiceHelper.load("emr_rptscheme",
                "id,number,name,model.id,bizmodelid,biztype,status,modifier,modifytime", new QFilter[] {new QFilter("id", "in", ids)});

        // One scheme in the wrong status rejects the whole batch. Publishing needs PLAN,
        // cancel-publish and lock need ENABLE, and unlock needs CLOSE; any other key skips this
        // check.
        switch (btnKey) {
            case "btn_enable":
                if (Arrays.stream(selectedSchemes).anyMatch(e -> !RptSchemeStatusEnum.PLAN.getValue()
                        .equals(e.getString("status")))) {
                    return ResManager.loadKDString("仅%1$s状态的编报方案可%2$s。",
                            "ReportSchemeListPlugin_4", "epm-emr-formplugin", new Object[] {RptSchemeStatusEnum.PLAN.getName(), btnName.loadKDString()});
                }
                break;
            case "btn_disable":
            case "btn_close":
                if (Arrays.stream(selectedSchemes).anyMatch(e -> !RptSchemeStatusEnum.ENABLE.getValue().equals(e.getString("status")))) {
                    return ResManager.loadKDString("仅%1$s状态的编报方案可%2$s。",
                            "ReportSchemeListPlugin_4", "epm-emr-formplugin", new Object[] {RptSchemeStatusEnum.ENABLE.getName(), btnName.loadKDString()});
                }
                break;
            case "btn_cancelclose":
                if (Arrays.stream(selectedSchemes).anyMatch(e -> !RptSchemeStatusEnum.CLOSE.getValue().equals(e.getString("status")))) {
                    return ResManager.loadKDString("仅%1$s状态的编报方案可%2$s。",
                            "ReportSchemeListPlugin_4", "epm-emr-formplugin", new Object[] {RptSchemeStatusEnum.CLOSE.getName(), btnName.loadKDString()});
                }
                break;
            default:
        }

        // Only a move to ENABLE checks business models. Schemes with biztype "0" are skipped, and
        // a business model not found in the cache does not block the change.
        if (RptSchemeStatusEnum.ENABLE == status) {
            for (DynamicObject obj : selectedSchemes) {
                Long modelId = obj.getLong("model.id");
                Long bizModelId = obj.getLong("bizmodelid");
                String bizType = obj.getString("biztype");

                if (!"0".equals(bizType)) {
                    BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
                    if (bizModelBean != null && !bizModelBean.isEnable()) {
                        // The message names the first scheme in load order whose referenced
                        // business model is disabled.
                        return ResManager.loadKDString("所选方案%1$s中引用的业务模型%2$s未启用，请先启用该业务模型。",
                                "ReportSchemeListPlugin_13", "epm-emr-formplugin", new Object[] {obj.getString("name"), bizModelBean.getNameString()});
                    }
                }
            }
        }

        // All selected schemes get the same user and timestamp in one pass, then are saved
        // together.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        for (DynamicObject obj : selectedSchemes) {
            obj.set("status", status.getValue());
            obj.set("modifier", userId);
            obj.set("modifytime", now);
        }

        SaveServiceHelper.save(selectedSchemes);

        // Scheme numbers are joined with commas into a single log message, for example "S01,S02".
        String numbers = Arrays.stream(selectedSchemes).map(e -> e.getString("number")).collect(Collectors.joining(","));

        // The model id for the log is read from the first loaded scheme only.
        OperationLogUtil.writeLog("emr", "emr_rptscheme", new OperationTypeInfo(btnKey, btnName),
                OperationMsgUtil.getCommonSucWithNumber(numbers),
                selectedSchemes[0].getLong("model_id"));

        return null;
    }
}
