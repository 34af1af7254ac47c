/*
 * Runs one pass of articulation-check rules and records the outcome as check reports. The check
 * method fills shared context properties, lets a subclass delete earlier reports, loads the check
 * formulas, and builds result models from them. It then expands and batch-calculates those models
 * and matches each one to a report. The helper's report lookup receives the old-report list; any
 * report it does not find is created from the context and added to the new-report list. afterCheck
 * prunes both lists, saves them, and updates the summary rows (isdetail 0) for each check id. The
 * method returns the result with the highest enum index across all models.
 */
package kd.epm.emr.business.rules.articulationcheck.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.ChkResultModel;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKFormulaStatusEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * description: 勾稽检查规则服务
 *
 */
public abstract class AbstractArticulationCheckService implements ArticulationCheckService {
    protected static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, AbstractArticulationCheckService.class);

    /**
     * Matches unsigned decimal numbers such as "12" or "0.50"; a minus sign is not part of a
     * match, so "-3" yields "3". checkIfAllZero uses it to read every number in a result string.
     */
    public static final Pattern PATTERN_NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * The steps must stay in this order: context properties first, then report deletion, formula
     * loading, expansion, calculation, comparison and saving.
     */
    @Override
    public CheckResultenum check(CalculateService service) {
        ICalContext ctx = service.get_ctx();
        beforeCheck(ctx);
        deleteLastCheckReports(ctx);
        List<ChkFormulaModel> allFormulaModel = getAllFormulaModel(ctx);
        // With no formulas the method returns before afterCheck, so nothing is saved, but reports
        // removed by deleteLastCheckReports stay deleted.
        if (allFormulaModel.isEmpty()){
            return CheckResultenum.NOFORMULA;
        }
        List<ChkResultModel> chkResultModels = initFormulaResultModel(service,allFormulaModel);
        // Expansion has to be stored on the models before batchCalculate runs.
        ArticulationCheckServiceHelper.batchSetExpandFormula2Model(service,chkResultModels);
        service.batchCalculate();
        List<DynamicObject> newReportAfterCheck = new ArrayList<>();
        List<DynamicObject> oldReportAfterCheck = new ArrayList<>();
        // Besides returning the overall result, this call fills the two report lists that
        // afterCheck saves.
        CheckResultenum result = checkResult(service, chkResultModels, newReportAfterCheck, oldReportAfterCheck);
        afterCheck(ctx, newReportAfterCheck, oldReportAfterCheck);

        return result;
    }

    private void beforeCheck(ICalContext ctx) {
        ArticulationCheckServiceHelper.fillCommonProperty2CTX(ctx);
    }

    protected void afterCheck(ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        // The map is built before any all-zero report is removed, so removed detail reports still
        // count toward the summary status.
        Map<Long, ChkResultTypeEnum> unDetailMap = getUnDetailReportMap(newReportAfterCheck);
        //删除无效的勾稽报告
        deleteInvalidReports(ctx, newReportAfterCheck, oldReportAfterCheck, unDetailMap);
        //筛选报告,左右公式都是0,但是主要公式不为0的,推送
        removeAllZeroReport(ctx, newReportAfterCheck, oldReportAfterCheck);
        SaveServiceHelper.save(newReportAfterCheck.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(oldReportAfterCheck.toArray(new DynamicObject[0]));
        //如果是主表不通过的状态,保存参数
        updateUnDetailReportStatus(newReportAfterCheck, ctx, unDetailMap);
        // The cached template-report map for this model, business model and scheme is dropped
        // last, after all saves.
        ArticulationCheckServiceHelper.removeTemplateReportMap(ctx.getModelId(), ctx.getBusinessId(), ctx.getSchemeId());
    }

    protected void updateUnDetailReportStatus(List<DynamicObject> newReportAfterCheck, ICalContext ctx, Map<Long, ChkResultTypeEnum> unDetailMap) {
        // 更新主表信息
        if(!unDetailMap.isEmpty()){
            QFBuilder fl = getCommonFilter(ctx);
            fl.add(new QFilter("artcheck", "in", unDetailMap.keySet()));
            fl.add(new QFilter("isdetail","=","0"));
            // 根据检测条件获取检查报告单据
            DynamicObject[] loads = BusinessDataServiceHelper.load("emr_artcheckrpt", "id,artcheck.id,resulttype,modifier,modifytime,leftresult,rightresult,calcresultexpr,resultmap", fl.toArray());
            for (DynamicObject load : loads) {
                long checkId = load.getLong("artcheck.id");
                load.set("resulttype", unDetailMap.get(checkId).getIndex());
                load.set("leftresult", "");
                load.set("rightresult", "");
                load.set("resultmap", "");
                load.set("calcresultexpr", "");
                load.set("modifier", RequestContext.get().getUserId());
                load.set("modifytime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(loads);
        }
    }

    /**
     * Scopes reports to the current model, business model, report scheme and main dimension
     * member, plus one equality per common dimension; with two common dimensions the builder holds
     * six conditions.
     */
    protected QFBuilder getCommonFilter(ICalContext ctx) {
        QFBuilder fl = new QFBuilder();
        fl.add(new QFilter("model", "=", ctx.getModelId()));
        fl.add(new QFilter("businessmodel", "=", ctx.getBusinessId()));
        fl.add(new QFilter("reportscheme", "=", ctx.getSchemeId()));
        fl.add(new QFilter("maindimmem", "=", ctx.getOrgId()));
        List<CalCommonDim> calCommonDims = ctx.getCalCommonDims();
        for (CalCommonDim calCommonDim : calCommonDims) {
            fl.add(new QFilter(calCommonDim.getFieldName(), "=", calCommonDim.getMember().getId()));
        }
        return fl;
    }

    /**
     * Keeps, for each check id, the highest resulttype index among the detail reports in the new
     * list only. For example, detail results 1 and 3 for check 10 give {10: enum of index 3}.
     */
    protected Map<Long, ChkResultTypeEnum> getUnDetailReportMap(List<DynamicObject> newReportAfterCheck) {
        Map<Long, ChkResultTypeEnum> unDetailMap = new HashMap<>(16);
        for (DynamicObject object : newReportAfterCheck) {
            long checkId = object.getLong("artcheck");
            int result = object.getInt("resulttype");
            if(object.getBoolean("isdetail")){
                if (unDetailMap.containsKey(checkId)) {
                    if (unDetailMap.get(checkId).getIndex() < result) {
                        unDetailMap.put(checkId, ChkResultTypeEnum.getEnumByIndex(result));
                    }
                }else{
                    unDetailMap.put(checkId, ChkResultTypeEnum.getEnumByIndex(result));
                }
            }
        }
        return unDetailMap;
    }

    /** 需要屏蔽特殊场景
     * 1、新旧都没有检查结果的；
     * 2、左右公式都为0，但是主要公式不为0的
     *
     */
    protected void removeAllZeroReport(ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck){
        removeAllZero(ctx, newReportAfterCheck);
        // An old report skips the all-zero filter when it is force-passed (resulttype compared as
        // the text of the FORCEPASS index) or carries a note.
        List<DynamicObject> oldReportPassed = oldReportAfterCheck.stream()
                .filter(rel -> !String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()).equals(rel.getString("resulttype")) && !StringUtils.isNotEmpty(rel.getString("note")))
                .collect(Collectors.toList());
        removeAllZero(ctx, oldReportPassed);
    }

    /**
     * Removes a report only when every rule below lets it go. A report is kept if it has extended
     * text, if its right result is empty, if it failed, or if its results hold any non-zero
     * number. Otherwise it is removed only if both full formulas hold more than zeros and
     * operators and it is a detail report. Example: left "0+0.00", right "0", formulas "A1+B1" and
     * "C1", detail, gives removal.
     */
    private void removeAllZero(ICalContext ctx, List<DynamicObject> reports){
        // 有业务扩展信息的报告也要推送
        HashMap<Long, Boolean> reportHasTxt = (HashMap<Long, Boolean>) ctx.getProperty("reportHasTxt");
        reports.removeIf(report -> {
            if(null != reportHasTxt && Boolean.TRUE.equals(reportHasTxt.get(report.getLong("id")))){
                return false;
            }
            if(StringUtils.isEmpty(report.getString("rightresult"))){
                // 左右公式都是0的时候才需要删除
                // 没有计算完成
                return false;
            }
            if (ChkResultTypeEnum.UNPASS.getIndex() == report.getInt("resulttype")) {
                // 不通过保留
                return false;
            }


            String fulllformula = report.getString("fulllformula");
            String fullrformula = report.getString("fullrformula");
            String leftresult = report.getString("leftresult");
            String rightresult = report.getString("rightresult");
            Matcher leftMatcher = PATTERN_NUMBER.matcher(leftresult);
            Matcher rightMatcher = PATTERN_NUMBER.matcher(rightresult);
            boolean allZero = checkIfAllZero(leftMatcher) && checkIfAllZero(rightMatcher);
            if (!allZero) {
                // 不能全为0
                return false;
            }

            // Strips 0, %, ., +, *, / and -. A formula such as "0*0" becomes empty and its report
            // is kept, while "1-1" leaves "11" and can be removed.
            return !fulllformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty()
                    && !fullrformula.replaceAll("[0%.+*/\\-]", "").trim().isEmpty()
                    && report.getBoolean("isdetail");
        });
    }

    /**
     * Returns true only if at least one number is found and each one equals zero by compareTo, so
     * "0.00" counts as zero. "0 + 5" returns false at 5, and a string with no digits returns
     * false.
     */
    private boolean checkIfAllZero(Matcher matcher) {
        boolean anyMatch = false;
        while (matcher.find()) {
            anyMatch = true;
            String group = matcher.group();
            if (BigDecimal.ZERO.compareTo(new BigDecimal(group)) != 0) {
                return false;
            }
        }
        return anyMatch;
    }

    /**
     * Hook left empty here; the recheck service overrides it to delete summary reports.
     */
    protected  void deleteInvalidReports(ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<Long, ChkResultTypeEnum> unDetailMap) {

    }

    /**
     * Gets old results through the getOldresultmap hook and then delegates.
     */
    protected CheckResultenum checkResult(CalculateService service, List<ChkResultModel> chkResultModels, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
        ICalContext ctx = service.get_ctx();

        Map<String, List<DynamicObject>> oldresultmap = getOldresultmap(ctx);
        return checkResult(service, chkResultModels, newReportAfterCheck, oldReportAfterCheck, oldresultmap);
    }

    /**
     * Works in two passes. The first stores the full left and right formulas on every model and
     * groups the formula pairs by set id. checkIfChkSettingSame can then compare complete groups
     * against the old results before the second pass builds reports.
     */
    protected  CheckResultenum checkResult(CalculateService service, List<ChkResultModel> chkResultModels, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap) {
        ICalContext ctx = service.get_ctx();

        Map<String, Boolean> allChkResultModel = new HashMap<>();

        Map<String, Set<String>> leftAndRightFormulas = new HashMap<>();
        for (ChkResultModel resultModel : chkResultModels) {

            String fulllformula = ArticulationCheckServiceHelper.getFulllformula(service,ctx, resultModel);
            String fullrformula = ArticulationCheckServiceHelper.getFullrformula(service, ctx, resultModel);
            resultModel.setFulllformula(fulllformula);
            resultModel.setFullrformula(fullrformula);

            //判断公式是否一致
            String chkId = String.valueOf(resultModel.getSetid());
            // Pair text joins both sides with "@@@": set 7 with left "A" and right "B" adds
            // "A@@@B" under "7".
            leftAndRightFormulas.computeIfAbsent(chkId, k -> new HashSet<>()).add(fulllformula + "@@@" + fullrformula);
        }
        checkIfChkSettingSame(oldresultmap, allChkResultModel, leftAndRightFormulas);
        CheckResultenum issuccess = CheckResultenum.SUCCESS;
        for (ChkResultModel resultModel : chkResultModels) {
            CheckResultenum result = getCheckResult(service, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
            issuccess = dealCheckResult(issuccess, result);
        }
        return issuccess;
    }

    /**
     * The base getReport never returns null, so the SUCCESS shortcut is reached only when an
     * override returns null. Otherwise the report is filled, any force-pass is carried over, and
     * the helper's result is returned.
     */
    protected  CheckResultenum getCheckResult(CalculateService service, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel, Map<String, Boolean> allChkResultModel) {
        DynamicObject report = getReport(service, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
        if (checkReport(report, resultModel.getFulllformula(), resultModel.getFullrformula())) {
            return CheckResultenum.SUCCESS;
        }
        ICalContext ctx = service.get_ctx();
        fillRepProperty(ctx, service,resultModel, report);
        checkPass(report, resultModel);
        CheckResultenum result = ArticulationCheckServiceHelper.fillCheckResult2Rep(resultModel, report);
        return result;
    }

    /**
     * If the model failed but the report was already force-passed, the model is marked
     * force-passed before results are written.
     */
    protected  void checkPass(DynamicObject report, ChkResultModel resultModel) {
        if(!resultModel.isPass()){
            int index = report.getInt("resulttype");
            if (ChkResultTypeEnum.FORCEPASS.getIndex() == index) {
                resultModel.setForcePass(true);
            }
        }
    }

    /**
     * Keeps whichever result has the larger index; on a tie the current one stays.
     */
    private  CheckResultenum dealCheckResult(CheckResultenum issuccess, CheckResultenum result) {
        if (result.getIndex()>issuccess.getIndex()){
            issuccess = result;
        }
        return issuccess;
    }

    protected  void fillRepProperty(ICalContext ctx, CalculateService service, ChkResultModel resultModel, DynamicObject report) {
        ArticulationCheckServiceHelper.fillRepProperty(service, resultModel, report);

    }

    /**
     * Ignores both formula arguments; only a null report counts.
     */
    private  boolean checkReport(DynamicObject report, String fulllformula, String fullrformula) {
        return report == null;
    }

    /**
     * If the helper finds no matching report, a fresh one is created from the context and queued
     * for saving as new.
     */
    protected  DynamicObject getReport(CalculateService service, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, ChkResultModel resultModel, Map<String, Boolean> allChkResultModel) {
        ICalContext ctx = service.get_ctx();
        DynamicObject report = ArticulationCheckServiceHelper.getReport(ctx, oldReportAfterCheck, oldresultmap, resultModel, allChkResultModel);
        if(report == null){
            report = ArticulationCheckServiceHelper.initReportByCtx(ctx);
            newReportAfterCheck.add(report);
        }
        return report;
    }

    /**
     * For each set id, every old-result key whose text contains that id gets the helper's sameness
     * flag. A key matched by several set ids keeps the flag of the last one processed.
     */
    protected  void checkIfChkSettingSame(Map<String, List<DynamicObject>> oldresultmap, Map<String, Boolean> allChkResultModel, Map<String, Set<String>> leftAndRightFormulas) {
        leftAndRightFormulas.forEach((chkId,formulas)->{
            oldresultmap.forEach((k,v)->{
                if (k.contains(chkId)){
                    boolean chkSettingSame = ArticulationCheckServiceHelper.isChkSettingSame(v, formulas);
                    allChkResultModel.put(k, chkSettingSame);
                }
            });
        });
    }

    /**
     * Each formula model is handed to the helper, which appends its results to the shared list.
     */
    protected List<ChkResultModel> initFormulaResultModel(CalculateService service, List<ChkFormulaModel> chkFormulaModels) {
        List<ChkResultModel> chkResultModels = new ArrayList<>(10);
        for (ChkFormulaModel ckm: chkFormulaModels){
            ArticulationCheckServiceHelper.addResults(service,chkResultModels,ckm);
        }
        return chkResultModels;
    }

    protected Map<String, List<DynamicObject>> getOldresultmap(ICalContext ctx) {
        List<QFilter> fl = oldResultMapFilter(ctx);
        return ArticulationCheckServiceHelper.getOldResultMap(fl);
    }


    /**
     * Combines the helper's common filter with all formula ids for the context; the null second
     * argument is passed through unchanged.
     */
    protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
        List<Long> ids = ArticulationCheckServiceHelper.getAllFormulaIdsByCTX(ctx, null);
        List<QFilter> comFilter = ArticulationCheckServiceHelper.getComFilter(ctx);
        comFilter.add(new QFilter("artcheck", "in",ids));
        return comFilter;
    }

    /**
     * Hook left empty here; the recheck service overrides it to delete detail reports.
     */
    protected void deleteLastCheckReports(ICalContext ctx){

    }

    /**
     * Loads only formulas whose status is enable.
     */
    protected List<ChkFormulaModel> getAllFormulaModel(ICalContext ctx) {
        return ArticulationCheckServiceHelper.getFormulaModelListByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex());
    }
}
