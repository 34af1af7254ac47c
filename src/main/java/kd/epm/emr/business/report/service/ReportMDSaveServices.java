/*
 * Prepares a report area for saving. For each data area setting it registers a SaveMDResultMap
 * keyed by the area range id, then adds to the shared AreaContext the dimensions that the
 * page-view and row/column layout do not carry. Currency dims, business-process dims and variable
 * dims are each added under their own condition.
 */
package kd.epm.emr.business.report.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.result.SaveMDResultMap;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.model.ReportContext;

public class ReportMDSaveServices {

    private ReportContext context;

    private Map<String, SaveMDResultMap> resultMap;

    public ReportMDSaveServices(ReportContext context) {
        this.context = context;
        this.resultMap = new HashMap<>(16);
    }

    public void setContext(ReportContext context) {
        this.context = context;
    }

    /**
     * The returned map is the same instance stored in resultMap, so removeSaveMDResultMap later
     * hands back exactly what the caller filled.
     */
    public SaveMDResultMap initAreCrossDims(IDataAreaSetting dsa) {
        AreaContext areaContext = context.getAreaContext();
        SaveMDResultMap resultMap = new SaveMDResultMap(areaContext);
        this.resultMap.put(dsa.getAreaRangeId(), resultMap);
        List<String> pvDims = SpreadMemberHelper.getPVFields(dsa, false);
        handleECLogic(pvDims, dsa);
        handleEPLogic(pvDims, dsa);
        // 年科目或期间含变量时，添加变量维度
        if (VarLogicHelper.hasYearOrPeriodVar(dsa, areaContext.getPeriodDimNum(), areaContext.getYearDimNum())) {
            context.getVarDims().forEach(d -> areaContext.addDim(d));
        }
        return resultMap;
    }

    /**
     * Adds the currency dims only when a currency dimension exists and neither the page-view
     * fields nor the row/column dims already hold all of them.
     */
    public void handleECLogic(List<String> pvDims, IDataAreaSetting dsa) {
        if (context.getCurrencyDim() != null &&
                !pvDims.containsAll(context.getDcDims()) &&
                !dsa.getRowColDims().containsAll(context.getDcDims())) {
            context.getDcDims().forEach(d -> context.getAreaContext().addDim(d));
        }
    }

    /**
     * Under merge offset with a process dimension, the business-process dims are added unless the
     * page-view fields or the row/column dims already contain all of them.
     */
    public void handleEPLogic(List<String> pvDims, IDataAreaSetting dsa) {
        if (!context.isMergeOffset() || context.getProcessDim() == null) {
            return;
        }
        // 合并抵消情况下
        if (pvDims.containsAll(context.getBpDims()) ||
                dsa.getRowColDims().containsAll(context.getBpDims())) {
            return;
        }
        context.getBpDims().forEach(d -> context.getAreaContext().addDim(d));
    }

    /**
     * The key is the area range id used in initAreCrossDims; returns null when nothing was
     * registered under it.
     */
    public SaveMDResultMap removeSaveMDResultMap(String areaCode) {
        return resultMap.remove(areaCode);
    }
}
