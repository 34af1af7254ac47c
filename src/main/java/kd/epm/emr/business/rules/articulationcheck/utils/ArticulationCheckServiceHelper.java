/*
 * Static helpers for rule checks that pair a left and a right formula over report data and keep
 * the outcome in emr_artcheckrpt records. check sends a calculation context to one of three check
 * services according to its chksourcetype property. Helpers for a run load the settings
 * (emr_artcheck) and expand each formula over the members of its detail dimensions. They also add
 * the default main and common members to its V calls and pair the left and right expressions into
 * ChkResultModel objects. After calculation they rebuild the full formulas with template and
 * $CELLPOSITION parameters, fill the result record and match it to an earlier record by check id.
 * Other methods build contexts from a list selection or a single report, create missing unchecked
 * records before a run, run many contexts in parallel, and fold stored results into a per-template
 * state through a global cache that removeTemplateReportMap clears.
 */
package kd.epm.emr.business.rules.articulationcheck.utils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.rules.articulationcheck.ChkCheckReportListHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkMember;
import kd.epm.emr.business.rules.articulationcheck.ChkResultModel;
import kd.epm.emr.business.rules.articulationcheck.Dimension;
import kd.epm.emr.business.rules.articulationcheck.ExpressionServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.MemberRangeEntry;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKCheckEffectEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKFormulaStatusEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkSourceEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ReportCheckResultEnum;
import kd.epm.emr.business.rules.articulationcheck.service.ArticulationCheckReportListService;
import kd.epm.emr.business.rules.articulationcheck.service.ArticulationCheckReportRecheckService;
import kd.epm.emr.business.rules.articulationcheck.service.ArticulationCheckReportService;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.olap.util.CartesianUtil;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.business.rules.support.parse.ExpressParser;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * All members are static; besides the constant fields, values carried between calls live only in
 * ThreadCache, the temporary cache cleared at the end of check, and the global caches used by
 * fillTempToFormula and getTemplateReportMap.
 */
public class ArticulationCheckServiceHelper {
    private static final Log LOG = LogFactory.getLog(ArticulationCheckServiceHelper.class);

    /**
     * Used by check to time each run: startWatch before the dispatch and infoEnd after the service
     * returns.
     */
    public static final WatchLogger WATCH_LOG = EpbsLogFactory.getWatchLogInstance(true, ArticulationCheckServiceHelper.class);
    public static final String SPLIT_SYMBOL = "@";
    public static final String LEFTFORMULA = "leftformula";
    public static final String RIGHTFORMULA = "rightformula";
    public static final String MATCH_EXCEPTION = "Exception: ";
    public static final String LEFT_RESULT_MAP = "leftResultMap";
    public static final String RIGHT_RESULT_MAP = "rightResultMap";
    public static final String PROPERTY_KEY = "emr_propertydefinedvalue";
    public static final String BILLLISTID = "billlistap";
    /**
     * Matches one quoted cell-position parameter together with its leading comma, so replaceAll
     * turns V("M","A.x","$CELLPOSITION.3.4") into V("M","A.x"); both position parts must be digits
     * only.
     */
    private static final Pattern CELL_POSITION_PATTERN = Pattern.compile(",\"\\$CELLPOSITION\\.\\d+\\.\\d+\"");

    /**
     * 检查
     * @param ctx
     * @return
     */
    public static CheckResultenum check(ICalContext ctx) {
        WATCH_LOG.startWatch();
        long start = System.currentTimeMillis();
        // A missing chksourcetype is written back as the REPORT source type, so the log lines, the
        // dispatch and the metrics label all see the same value; the property must parse as an
        // integer or Integer.valueOf throws.
        Object sourceType = ctx.getProperty("chksourcetype");
        if(sourceType == null){
            sourceType = ChkSourceEnum.REPORT.getSourceType();
            ctx.setProperty("chksourcetype",sourceType);
        }
        WATCH_LOG.info(String.format("Begin [%s] ChkCheck...", ctx.getProperty("chksourcetype").toString()));
        ChkSourceEnum sourceTypeEnum = ChkSourceEnum.getBySourceType(Integer.valueOf(sourceType.toString()));
        CheckResultenum checkResultenum;
        switch (sourceTypeEnum){
            case CHECK_REPORT:
                checkResultenum = ArticulationCheckReportService.getInstance().check(new CalculateService(ctx));
                break;
            case RECHECK_REPORT:
                // 再次检查
                checkResultenum = ArticulationCheckReportRecheckService.getInstance().check(new CalculateService(ctx));
                break;
            // REPORT, the default written above, matches no case label and reaches this branch, as
            // does any other source type not listed.
            default: // REPORTLIST
                checkResultenum = ArticulationCheckReportListService.getInstance().check(new CalculateService(ctx));
            break;
        }

        // Reached only when the service returns normally; an exception from the service skips this
        // invalidation, the end log and the metrics report. Every temporary-cache key starting
        // with this prefix is dropped so the next run does not see them.
        CacheGenFactory.getTemporaryCache().invalidateStartsWithKey("CHKCHECK_CACHE_PREFIX");
        WATCH_LOG.infoEnd(String.format("Finish [%s] ChkCheck...", ctx.getProperty("chksourcetype").toString()));

        // 指标信息报送
        EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_ARTICULATION_CHECK,
                MetricsLabelBuilder.create()
                        .modelId(ctx.getModelId()).domainId(ctx.getBusinessId())
                        .addLabel("type", sourceType)
                        .addLabel("reportIds", ctx.getProperty("reportIds"))
                        .addLabel("tempIds", ctx.getProperty("tempIds"))
                        .addLabel("orgIds", ctx.getProperty("orgIds"))
                        .addLabel("mainDim", ctx.getProperty("mainDim")),
                System.currentTimeMillis() - start);

        return checkResultenum;
    }

    /**
     * 获取当次计算context下的所有钩稽关系
     * @param ctx
     * @return
     */
    public static List<ChkFormulaModel> getFormulaModelListByCTX(ICalContext ctx, String status){
        // All settings are loaded first so batchGetMemberDataForLoadDynaObj2Model can resolve the
        // members of every range with one query per entity; the same map is then handed to each
        // loadDynaObj2Model call.
        List<DynamicObject> formulaList = Lists.newArrayList(getFormulaListByCTX(ctx, status));
        List<ChkFormulaModel> chkModelList = new ArrayList<>(formulaList.size());
        //获取主体成员、自定义参数、属性值的id、number、name
        Map<String, Map<Long, DynamicObject>> memberMap = batchGetMemberDataForLoadDynaObj2Model(formulaList);
        for (DynamicObject formula:formulaList) {

            ChkFormulaModel chkFormulaModel = new ChkFormulaModel();
            chkFormulaModel.loadDynaObj2Model(formula, memberMap);
            chkModelList.add(chkFormulaModel);
        }
        return chkModelList;
    }

    /**
     * 获取当次计算context下的所有钩稽关系
     * @param ctx
     * @return
     */
    private static DynamicObject[] getFormulaListByCTX(ICalContext ctx,String status) {

        // With no matching ids the empty array skips the cache load; status passes through
        // unchanged, so null selects settings of every status.
        List<Long> ids = getAllFormulaIdsByCTX(ctx, status);
        if(CollectionUtils.isEmpty(ids)){
            return new DynamicObject[0];
        }

        // Loads the settings by id through the business-data cache, using the type of a freshly
        // created emr_artcheck object; only the values of the returned map are kept.
        return (DynamicObject[])BusinessDataServiceHelper.loadFromCache(ids.toArray(),
                        BusinessDataServiceHelper.newDynamicObject("emr_artcheck").getDynamicObjectType())
                .values().toArray(new DynamicObject[0]);
    }

    /**
     * 获取当次计算context下所有钩稽关系的id
     * @param ctx
     * @return
     */
    public static List<Long> getAllFormulaIdsByCTX(ICalContext ctx, String status){

        DynamicObjectCollection query = getStatusSetting(ctx, status);
        return query.stream().map(qu -> qu.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取当次计算context下所有符合条件钩稽关系的设置
     * @param ctx
     * @param status 指定状态，空则为查所有
     * @return
     */
    public static DynamicObjectCollection getStatusSetting(ICalContext ctx, String status){
        // Settings are matched on the context's model, business model and report scheme, and a
        // null status adds no status condition. The chkeffecttype column is returned because the
        // batch check filters settings by effect type.
        Long modelId = ctx.getModelId();
        Long businessId = ctx.getBusinessId();
        Long schemeId = ctx.getSchemeId();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("businessmodel", "=", businessId);
        qfBuilder.and("reportscheme", "=", schemeId);
        if(status != null){
            qfBuilder.and("status", "=", status);
        }
        return QueryServiceHelper.query("emr_artcheck", "id,chkeffecttype", qfBuilder.toArray());
    }

    /**
     * 获取历史钩稽结果
     * 以钩稽id作为键
     * @param fl
     * @return
     */
    public static Map<String, List<DynamicObject>> getOldResultMap(List<QFilter> fl){
        // Groups the loaded result records by check id, one list per id holding every record for
        // it; records with an empty artcheck id are dropped. getReport looks lists up with the key
        // from getResultkey and removes matched records from them.
        Map<String, List<DynamicObject>> map = new HashMap<>();

        DynamicObject[] objs = BusinessDataServiceHelper.load("emr_artcheckrpt",
                "id,resulttype,calcresultexpr,note,leftresult,rightresult,artcheck,fulllformula,fullrformula," +
                        "template,modifier,modifytime,forcedpasser,forcedpasstime,resultmap,isdetail",
                fl.toArray(new QFilter[0]));
        for(DynamicObject obj:objs){

            String chkformula = obj.getString("artcheck.id");

            if(StringUtils.isEmpty(chkformula)){
                continue; // 钩稽id为空防御
            }

            // buildKey and getResultkey both reduce to the check id as a string, e.g. check 1001
            // gives "1001", which keeps the two sides of the lookup in step.
            String key = buildKey(obj);

            map.computeIfAbsent(key, k -> new ArrayList<>()).add(obj);
        }
        return map;
    }

    /**
     * 拼接key
     * @param obj
     * @return
     */
    private static String buildKey(DynamicObject obj) {

        return obj.getString("artcheck.id");
    }



    /**
     * 获取钩稽成员范围中成员、属性值的id、名称、number
     * 有利于在obj转模型的时候填充正确的name、number
     * @param docs
     * @return
     */
    public static Map<String, Map<Long, DynamicObject>> batchGetMemberDataForLoadDynaObj2Model(Collection<DynamicObject> docs) {

        // Cached per thread under a key made from the collection's hashCode, so a later call in
        // the same thread with a collection of equal hash returns this map without querying; a
        // null collection yields an empty map.
        return ThreadCache.get("batchGetMemberDataForLoadDynaObj2Model:" + Objects.hashCode(docs), () -> {
            Map<String, Map<Long, DynamicObject>> memberMap = new HashMap<>();

            if (docs == null) {
                return memberMap;
            }
            for (DynamicObject d : docs) {
                for(DynamicObject o:d.getDynamicObjectCollection("memberrange")){

                    // Range rows bound to a property value register that property id under
                    // PROPERTY_KEY and skip the dimension member; other rows register memberid
                    // under the entity number derived from the dimension's type id. Values start
                    // as null and stay null for ids the query below does not return.
                    if(o.getLong("property.id") > 0){
                        memberMap.computeIfAbsent(PROPERTY_KEY, k -> new HashMap<>()).put(o.getLong("property.id"), null);
                        continue;
                    }
                    String dimNum = ArticulationCheckHelper.getDimensionEntityNumberByTypeId(o.getDynamicObject("dimension").getLong("dtypeid.id"));
                    memberMap.computeIfAbsent(dimNum, k -> new HashMap<>()).put(o.getLong("memberid"),null);
                }
            }

            for(Map.Entry<String, Map<Long, DynamicObject>> entry:memberMap.entrySet()){
                String entityName = entry.getKey();
                Map<Long, DynamicObject> bcmMap = entry.getValue();
                // One query per entity for all collected ids, reading only id, name and number;
                // each returned row replaces the null placeholder for its id.
                DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id,name,number",
                        new QFilter[]{new QFilter("id", "in", bcmMap.keySet().toArray())});
                if(cols != null) {
                    for (DynamicObject obj : cols) {
                        bcmMap.put(obj.getLong("id"), obj);
                    }
                }
            }
            return memberMap;
        });

    }

    /**
     * 批量填充拓展公式
     * @param service
     * @param chkResultModels
     */
    public static void batchSetExpandFormula2Model(CalculateService service, List<ChkResultModel> chkResultModels) {
        // The map is read once from the service and shared by both sides of every result model;
        // each side is expanded on its own, so a failure on one side leaves only that side unset.
        Map<String, String> formulaOldString2UUID = service.getFormulaOldString2UUID();
        //填充拓展公式
        for (ChkResultModel resultModel:chkResultModels) {

            //formulaOldString2UUID，key：旧公式，value：内部UUID
            setExpandFormula(resultModel, formulaOldString2UUID, true);
            setExpandFormula(resultModel, formulaOldString2UUID, false);
        }
    }

    /**
     * 判断设置是否改变
     * @param oldresults
     * @return
     */
    public static boolean isChkSettingSame(List<DynamicObject> oldresults, Set<String> leftAndRightFormula) {

        // allMatch gives true for an empty list. Each old record's full left and right formulas
        // are joined with "@@@", e.g. "V(a)@@@V(b)", and must appear in the set; one record whose
        // pair is missing makes the setting count as changed.
        return oldresults.stream().allMatch((dy->{
            String fulllformula = dy.getString("fulllformula");
            String fullrformula = dy.getString("fullrformula");
            return leftAndRightFormula.contains(fulllformula + "@@@" + fullrformula);
        }));
    }

    /**
     * Writes resulttype onto rep and returns the outcome to report. A passing model becomes
     * FORCEPASS or PASS; a failing one becomes UNPASSBUTNOTEFFECT when its effect is TipAndReport
     * and UNPASS otherwise. The note is read from rep itself, so only a note already on that
     * record counts.
     */
    public static CheckResultenum fillCheckResult2Rep(ChkResultModel resultModel, DynamicObject rep){

        if(resultModel.isPass()){
            rep.set("resulttype", resultModel.isForcePass()? ChkResultTypeEnum.FORCEPASS.getIndex():ChkResultTypeEnum.PASS.getIndex());
        }else{
            //对于只提示勾稽方案，钩稽失败不识别为不通过
            rep.set("resulttype", CHKCheckEffectEnum.TipAndReport == resultModel.getCheckEffect()?ChkResultTypeEnum.UNPASSBUTNOTEFFECT.getIndex():ChkResultTypeEnum.UNPASS.getIndex());
        }
        String note = rep.getString("note");
        CheckResultenum result = resultModel.getResult();
        // For the NoteAndReport effect a non-empty note overrides both the stored type and the
        // returned value, whatever the calculation gave; with an empty note the model's own result
        // is returned.
        if (CHKCheckEffectEnum.NoteAndReport == resultModel.getCheckEffect() && StringUtils.isNotEmpty(note)){
            // 有备注信息则视为通过
            rep.set("resulttype", ChkResultTypeEnum.PASS.getIndex());
            result = CheckResultenum.SUCCESS;
        }

        return result;
    }


    /**
     * 填充钩稽单拓展公式
     * @param resultModel
     * @param formulaOldString2UUID
     * @param isLeft 是否是左公式
     */
    private static void setExpandFormula(ChkResultModel resultModel, Map<String, String> formulaOldString2UUID, boolean isLeft){
        // A new parser and encoder are made for each side of each model. Any exception while
        // parsing or building is logged and that side's expand formula stays unset, which later
        // makes fillResult skip the side.
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        try {
            String formula;
            if (isLeft){
                formula = resultModel.getLeftformla();
            }else{
                formula = resultModel.getRightformula();
            }
            if (StringUtils.isEmpty(formula)){
                return;
            }
            // 去掉$CELLPOSITION参数后再解析
            formula = removeCellPositionParam(formula);
            Pair<String, List<IFormula>> parse = parser.parseForArt(formula, coder);

            // Sub-formulas are grouped by function name and only the V group is kept, so calls to
            // other functions stay as plain text while each V call becomes a tag.
            Map<String, List<IFormula>> collect = parse.p2.stream().collect(Collectors.groupingBy(IFormula::getName));

            List<IFormula> iFormulas = new ArrayList<>(10);
            //只获取V的子公式
            if (collect.get(VFormula.getVName()) != null){
                iFormulas.addAll(collect.get(VFormula.getVName()));
            }

            String buildFormula = buildExpandFormula(formula, parse, formulaOldString2UUID, iFormulas);
            if (isLeft){
                resultModel.setExpandLFormula(buildFormula);
            }else {
                resultModel.setExpandRFormula(buildFormula);
            }

        }catch (Exception e){
            LOG.error("expandFormula error:", e);
        }
    }

    /**
     * Builds the filters that select this context's result records: model, business model, scheme,
     * main member among the orgIds property (which fillCommonProperty2CTX sets to a one-item
     * list), and each common dimension's field equal to its member id. The list is mutable so
     * callers can append conditions, as the batch check does.
     */
    public static List<QFilter> getComFilter(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>(10);
        fl.add(new QFilter("model", "=", ctx.getModelId()));
        fl.add(new QFilter("businessmodel", "=", ctx.getBusinessId()));
        fl.add(new QFilter("reportscheme", "=", ctx.getSchemeId()));
        fl.add(new QFilter("maindimmem", "in", ctx.getProperty("orgIds")));

        List<CalCommonDim> calCommonDims = ctx.getCalCommonDims();
        //除主体外的其他维度
        for (CalCommonDim calCommonDim : calCommonDims) {
            fl.add(new QFilter(calCommonDim.getFieldName(), "=",calCommonDim.getMember().getId()));
        }

        return fl;
    }

    /**
     * 获取全量左公式
     * @param service
     * @param ctx
     * @param resultModel
     * @return
     */
    public static String getFulllformula(CalculateService service, ICalContext ctx, ChkResultModel resultModel){
        // Returns the empty string when the model has no left expression.
        if(resultModel.getLeftstatus() == null){
            return StringUtils.getEmpty();
        }
        // 这里将必须执行计算，获取计算过程中的最终计算结果，避免有时因为上下文原因，造成记录为空值的情况
        if (!resultModel.setLeftresult(service)) {
            // When setLeftresult(service) returns false the left result is set to zero rather than
            // left empty.
            resultModel.setLeftresult(BigDecimal.ZERO);
        }
        // Translates the calculated expression back to formula text. If that text contains ROUND(,
        // ABS( or LEN(, or the model is a judge model, it is dropped and the formula is rebuilt
        // from the model's own left formula and template text instead.
        String fulllformula = service.trans2FormulaEexprss(resultModel.getLeftstatus());
        // 判断能否填充模板
        if(fulllformula.contains("ROUND(") || fulllformula.contains("ABS(") || fulllformula.contains("LEN(") || resultModel.getJudge()){
            // 如果拆分函数不做模板重建
            fulllformula = setDefaultDimForJudgeEqual(ctx, resultModel.getLeftformla(), resultModel.getLeftformlatemp(), resultModel.getJudge());
        }else{
            // Template branch: the $CELLPOSITION parameters of the original left formula are put
            // back into the translated text first, then the @TMP parameters of the template
            // formula are inserted, function by function in parse order.
            fulllformula = fillTempToFormula(resultModel.getLeftformlatemp(), injectCellPositionParam(fulllformula, resultModel.getLeftformla()));
        }
        return fulllformula;
    }

    /**
     * 获取全量右公式
     * @param service
     * @param ctx
     * @param resultModel
     * @return
     */
    public static String getFullrformula(CalculateService service, ICalContext ctx, ChkResultModel resultModel){
        // Mirrors getFulllformula for the right side, with the same zero fallback, the same
        // function test and the same two branches.
        if(resultModel.getRightstatus() == null){
            return StringUtils.getEmpty();
        }
        // 这里将必须执行计算，获取计算过程中的最终计算结果，避免有时因为上下文原因，造成记录为空值的情况
        if (!resultModel.setRightresult(service)) {
            resultModel.setRightresult(BigDecimal.ZERO);
        }
        String fullrformula = service.trans2FormulaEexprss(resultModel.getRightstatus());

        // 判断能否填充模板
        if(fullrformula.contains("ROUND(") || fullrformula.contains("ABS(") || fullrformula.contains("LEN(")|| resultModel.getJudge()){
            fullrformula = setDefaultDimForJudgeEqual(ctx, resultModel.getRightformula(), resultModel.getRightformulatemp(), resultModel.getJudge());
        }else{
            fullrformula = fillTempToFormula(resultModel.getRightformulatemp(),injectCellPositionParam(fullrformula, resultModel.getRightformula()));
        }
        return fullrformula;
    }


    /**
     * 对含函数或判断式的公式，补全V函数中的默认维度并填充模板
     * @param ctx
     * @param fullFormula
     * @param formulaWithTemp
     * @return
     */
    private static String setDefaultDimForJudgeEqual(ICalContext ctx, String fullFormula, String formulaWithTemp, boolean isJudge) {

        // Replaces each V call of fullFormula with a rebuilt one: for non-judge formulas the
        // missing main and common members are added, then parameters are sorted into model
        // dimension order and @TMP parameters are copied in when both texts hold the same number
        // of V calls. The k-th V text is swapped for the k-th rebuilt call with String.replace, so
        // identical V calls are all replaced at once.
        List<String> vList = ChkFormulaServiceHelper.getVList(fullFormula);
        List<String> vWithTempList = ChkFormulaServiceHelper.getVList(formulaWithTemp);
        // 非判断式时补全默认主体和维度成员
        List<String> fullVList;
        if (isJudge){
            fullVList = vList;
        }else{
            fullVList = fillDefaultMember(ctx, vList);
        }

        List<String> newVList = fixDefaultDim(ctx, fullVList);
        // Updates newVList in place; when the counts differ it stays as fixDefaultDim returned it.
        fillTempToFormula(newVList, vWithTempList);
        if (CollectionUtils.isNotEmpty(newVList)){
            for(int k=0;k<newVList.size();k++){
                fullFormula = fullFormula.replace(vList.get(k), newVList.get(k));
            }
        }
        return fullFormula;
    }

    /**
     * Rewrites each formula so every function's parameters follow its data model's dimension
     * order. The first parameter names the data model; dimensions rank 1, 2, 3... in the model's
     * collection order and each parameter is ranked by its text before the first dot. With
     * dimensions Entity, Account, Period, ("M","Period.P1","Entity.E1","Account.A1") becomes
     * ("M","Entity.E1","Account.A1","Period.P1"). Prefixes matching no dimension rank 0 and, as
     * List.sort is stable, keep their order at the front.
     */
    public static List<String> fixDefaultDim(ICalContext ctx, List<String> oldformulas) {

        List<String> list = new ArrayList<>(oldformulas.size());

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        for (String formula : oldformulas) {

            Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(formula);

            List<String> formulas = new ArrayList<>(pair.p2.size());
            for (IFormula f : pair.p2) {

                String dataModel = f.getParamList().get(0).toString();

                BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(dataModel);

                Map<String, Integer> dimSeq = new HashMap<>(10);
                int seq = 1;
                for(IBizModelDim iBizModelDim : bizModelBean.getBizModelDimCollection()){
                    dimSeq.put(iBizModelDim.getNumber(), seq++);
                }
                f.getParamList().sort(Comparator.comparing(p -> dimSeq.getOrDefault(p.toString().split("\\.")[0], 0)));
                formulas.add(fixMarkToFormula(f));
            }
            // The parse skeleton pair.p1 is reused so the text between the function calls is kept
            // while each call is rebuilt with quoted parameters.
            list.add(fixFormulaIntoLetter(formulas, pair.p1));
        }

        return list;
    }

    /**
     * 填充默认主体和自定义维度
     * @param originalFormulas
     * @return
     */
    public static List<String> fillDefaultMember(ICalContext ctx,List<String> originalFormulas) {

        // The output holds one entry per V function found across all inputs, in input order, each
        // completed by fillDefaultDimMember and printed with toString; other functions give no
        // entry, so the output length can differ from the input. Callers pair its entries by index
        // with getVList output.
        List<String> formulaList = new ArrayList<>();
        originalFormulas.forEach(originalFormula ->{
            Pair<String, List<IFormula>> formulas = ChkFormulaServiceHelper.parseFormula(originalFormula);
            if(CollectionUtils.isNotEmpty(formulas.p2)) {
                formulas.p2.forEach(f ->{
                    if (VFormula.getVName().equals(f.getName())) {
                        fillDefaultDimMember(ctx, f);
                        formulaList.add(f.toString());
                    }
                });
            }
        });

        return formulaList;
    }

    /**
     * 填充维度以及主体维度
     * @param f
     */
    public static void fillDefaultDimMember(ICalContext ctx, IFormula f) {

        // Collects the dimension prefix of every existing parameter (the first piece from
        // RuleUtil.splitStr), skipping $CELLPOSITION parameters; the data-model parameter also
        // lands in this set. A dimension already named is never added again.
        Set<String> dims = new HashSet<>(16);
        for (ParamItem paramItem : f.getParamList()) {
            String str = paramItem.toString();
            if(str.contains("$CELLPOSITION")){
                // 跳过单元格位置参数
                continue;
            }
            String[] splitStr = RuleUtil.splitStr(str);
            if(splitStr.length > 0){
                dims.add(splitStr[0]);
            }
        }

        // 填充主体
        String mainDim = ArticulationCheckHelper.getMaiDim(ctx.getSchemeId());
        // Missing dimensions are appended at the end of the list: the main one as "<main dim>.<org
        // number>", each common one as "<dim>.<member number>"; e.g. V("M","Account.A1") with main
        // dimension Entity, org E1 and common Currency.CNY gains "Entity.E1" and "Currency.CNY".
        if(!dims.contains(mainDim)){
            f.getParamList().add(new ParamItem(mainDim + "." + ctx.getOrg()));
        }

        // 填充公共维度
        for (CalCommonDim commonDim : ctx.getCalCommonDims()){
            if(! dims.contains(commonDim.getDimNum())){
                f.getParamList().add(new ParamItem(commonDim.getDimNum() + "." + commonDim.getMember().getNumber() ));
            }
        }
    }

    /**
     * 填充模板名称
     * vList中的公式会逐个替换为带模板的公式
     * @param vList
     * @param vListWithTemp
     */
    private static void fillTempToFormula(List<String> vList, List<String> vListWithTemp) {
        //如果带模板公式和全量公式中的V函数个数不一致，则不处理
        if(vList.size() == vListWithTemp.size()) {

            // Pairs are matched by index, so both lists must list their V calls in the same order;
            // the first list is changed in place and nothing is returned.
            for (int i = 0; i < vList.size(); i++) {
                String fullFormulaWithTemp = fillTempToFormula(vListWithTemp.get(i), vList.get(i));
                vList.set(i, fullFormulaWithTemp);
            }
        }
    }

    /**
     * 根據带模板公式填充模板参数到全量公式中
     * 此方法逻辑主要依赖于parseFormula解析公式的函数提取顺序和全量公式和带模板公式的一致性
     * @param formulawithtemp
     * @param fullformula
     */
    private static String fillTempToFormula(String formulawithtemp, String fullformula){

        // Cached globally under the plain concatenation of both texts, so the same pair returns
        // the cached result without parsing. When the template text has no functions or the full
        // text does not parse into functions, the template text itself is returned, not the full
        // formula.
        return (String)GlobalCacheServiceHelper.getOrLoadChkCheckCache(formulawithtemp+fullformula,()->{
            Pair<String, List<IFormula>> pairwithtmp = ChkFormulaServiceHelper.parseFormula(formulawithtemp);

            Pair<String, List<IFormula>> fullformulapair = ChkFormulaServiceHelper.parseFormula(fullformula);

            if(CollectionUtils.isEmpty(pairwithtmp.p2) || fullformulapair.p1 == null || CollectionUtils.isEmpty(fullformulapair.p2)){
                return formulawithtemp;
            }

            List<String> formulas = new ArrayList<>(pairwithtmp.p2.size());
            // Walks the template's functions by index and reads the full formula's function at the
            // same index, so the full text must hold at least as many functions in the same order.
            // Example: template V("@TMP.T1","Account.A1") and full V("M","Account.A1","Entity.E1")
            // give V("@TMP.T1","M","Account.A1","Entity.E1").
            for(int i=0;i<pairwithtmp.p2.size();i++){

                IFormula tmpf = pairwithtmp.p2.get(i);

                IFormula fullf = fullformulapair.p2.get(i);

                //将参数中设置了模板编码的值找出来，取第一个
                for(int j=0;j<tmpf.getParamList().size();j++){
                    ParamItem pi = tmpf.getParamList().get(j);
                    // Only the first parameter whose text before the first dot is exactly @TMP is
                    // copied, and it goes in as the full function's first parameter.
                    String sn = pi.toString().split("\\.")[0];
                    if ("@TMP".equals(sn)) {
                        fullf.getParamList().add(0, pi);
                        break;
                    }
                }

                formulas.add(fixMarkToFormula(fullf));
            }

            return fixFormulaIntoLetter(formulas, fullformulapair.p1);
        });




    }

    /**
     * 将V函数的参数重新拼接成V("参数1","参数2")形式
     * @param f
     * @return
     */
    private static String fixMarkToFormula(IFormula f){

        // Always prints the name V whatever the function's own name, wrapping each parameter's
        // text in double quotes and dropping the last comma: parameters M and Entity.E1 give
        // V("M","Entity.E1").
        StringBuilder formula = new StringBuilder("V(");
        f.getParamList().forEach(p -> {
            formula.append('"').append(p).append('"').append(',');
        });
        formula.deleteCharAt(formula.length() - 1);
        formula.append(')');

        return formula.toString();
    }

    /**
     * 将大写字母替代函数的形式还原为公式
     * @param formulas
     * @param letter
     * @return
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String letter){

        // Rebuilds a formula from its parse skeleton, in which each parsed function stands as an
        // uppercase letter. Every uppercase letter that
        // ExpressionServiceHelper.checkFactorComplete accepts takes the next formula, other
        // uppercase letters are dropped, and all other characters are copied. Skeleton "A-B" with
        // V(x), V(y) gives "V(x)-V(y)"; the list must hold at least as many formulas as accepted
        // letters.
        StringBuilder sb = new StringBuilder();
        int flag = 0;
        for(int i=0;i<letter.length();i++){
            if(letter.charAt(i) >= 'A' && letter.charAt(i) <= 'Z'){

                if(ExpressionServiceHelper.checkFactorComplete(i, letter)){
                    String f = formulas.get(flag);
                    sb.append(f);
                    flag++;

                }
            }else{
                sb.append(letter.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * 根据上下文计算实体，初始化钩稽结果实体
     * @return
     */
    public static DynamicObject initReportByCtx(ICalContext ctx) {

        // Creates an unsaved result record with a new global id, keyed by the context's model,
        // business model, scheme and org id; each common dimension's member id goes into the field
        // named by getFieldName. The check-specific fields are filled later by fillRepProperty.
        DynamicObject rep = BusinessDataServiceHelper.newDynamicObject("emr_artcheckrpt");
        rep.set("id", GlobalIdUtil.genGlobalLongId());
        rep.set("model", ctx.getModelId());
        rep.set("businessmodel", ctx.getBusinessId());
        rep.set("reportscheme", ctx.getSchemeId());
        rep.set("maindimmem", ctx.getOrgId());

        List<CalCommonDim> calCommonDims = ctx.getCalCommonDims();
        //除主体外的其他维度
        for (CalCommonDim calCommonDim : calCommonDims) {
            rep.set(calCommonDim.getFieldName(), calCommonDim.getMember().getId());
        }
        return rep;

    }
    /**
     * 填充钩稽结果对象属性
     * @param rep 钩稽结果对象
     */
    public static void fillRepProperty(CalculateService service, ChkResultModel resultModel, DynamicObject rep) {

        // Stores whatever full formulas the model holds, so the values from getFulllformula and
        // getFullrformula need to be set on it beforehand; isdetail is read from the attached
        // setting, which must be present. The left and right results are the evaluated texts from
        // getResult.
        rep.set("template", resultModel.getTmpid()); //需要模板
        rep.set("artcheck", resultModel.getSetid());
        rep.set("calcresultexpr", resultModel.getBalance());

        String leftresult = getResult(resultModel.getLeftstatus(), service);
        String rightresult = getResult(resultModel.getRightstatus(), service);

        rep.set("leftresult", leftresult);
        rep.set("rightresult", rightresult);
        rep.set("modifier", RequestContext.get().getUserId());
        rep.set("modifytime", TimeServiceHelper.now());

        // The service's result map feeds fillResult; the JSON in resultmap has at most two keys,
        // leftResultMap and rightResultMap, each present only when that side produced an expand
        // formula.
        Map<String, Object> formulaResultMap = service.getResultMap();
        Map<String, Map<String, Object>> resultMap = new HashMap<>();
        fillResult(resultModel.getLeftstatus(), resultModel, formulaResultMap, resultMap, LEFTFORMULA, LEFT_RESULT_MAP);
        fillResult(resultModel.getRightstatus(), resultModel, formulaResultMap, resultMap, RIGHTFORMULA, RIGHT_RESULT_MAP);

        rep.set("fulllformula", resultModel.getFulllformula());
        rep.set("fullrformula", resultModel.getFullrformula());
        rep.set("isdetail", resultModel.getCkm().isDetail());

        try {
            // A JSON write failure is only logged, leaving resultmap unset while the other fields
            // keep their values.
            rep.set("resultmap", JSONUtils.toString(resultMap));
        } catch (IOException e) {
            LOG.error("save resultmap failed!", e);
        }

    }

    /**
     * Records the sub-results of one side under resultMapKey. Nothing is recorded when the side
     * has no expression, when its parsed text is a quoted string (isText), or when it has no
     * expand formula.
     */
    private static void fillResult(ExpressStatus exprStatus, ChkResultModel resultModel, Map<String, Object> calculateResultMap, Map<String, Map<String, Object>> resultMap,
                                   String formula, String resultMapKey) {
        if (exprStatus == null) {
            return;
        }

        //字符串类型不需要分子公式
        if (isText(exprStatus.getParseExpr())){
            return;
        }
        List<String> exprs = null;
        // Child expressions are used only when there are at least two; otherwise the whole parsed
        // expression is the single entry.
        if(!CollectionUtils.isEmpty(exprStatus.getChildParseExpr()) && exprStatus.getChildParseExpr().size() > 1) {
            exprs = exprStatus.getChildParseExpr();
        }else {
            exprs = new ArrayList<>(1);
            exprs.add(exprStatus.getParseExpr());
        }

        EncoderService coder = new EncoderService();
        // Each entry is then replaced by a code from a new EncoderService; these codes are the ids
        // that dealExpandFormula looks for after a "|" in the expand formula's tags.
        for (int i = 0; i < exprs.size(); i++) {
            exprs.set(i, coder.getCode());
        }

        Map<String, Object> exprResultMap = new HashMap<>(16);
        String expandFormula;
        if (LEFTFORMULA.equals(formula)){
            expandFormula = resultModel.getExpandLFormula();
        }else {
            expandFormula = resultModel.getExpandRFormula();
        }
        if (expandFormula == null){
            return;
        }
        expandFormula = dealExpandFormula(expandFormula, exprs, calculateResultMap, exprResultMap);
        // The rewritten expand formula is stored beside the sub-results under "leftformula" or
        // "rightformula", giving e.g. {"leftformula":"...","<id>":value}.
        exprResultMap.put(formula, expandFormula);

        resultMap.put(resultMapKey, exprResultMap);

    }

    /**
     * 获取多种类型公式的结果
     *
     * @param expressStatus
     * @param service
     * @return
     */
    private static String getResult(ExpressStatus expressStatus, CalculateService service) {
        // Empty for a missing side; otherwise the service's evaluated text cut to its first 2000
        // characters, so a 2500-character text keeps characters 0 to 1999.
        if (expressStatus == null) {
            return StringUtils.getEmpty();
        }

        String originalResult = service.trans2EvalExpress(expressStatus);
        return originalResult.length() > 2000 ? originalResult.substring(0, 2000) : originalResult;
    }

    /**
     * 匹配旧结果
     *
     * @param oldReportAfterCheck
     * @param oldresultmap
     * @param allChkResultModel      只有为true时，才和上次结果比对
     * @return
     */
    public static DynamicObject getReport(ICalContext ctx,
                                          List<DynamicObject> oldReportAfterCheck,
                                          Map<String, List<DynamicObject>> oldresultmap,
                                          ChkResultModel resultModel,
                                          Map<String, Boolean> allChkResultModel) {
        // Reuses an earlier record only when old records exist for the check id and
        // allChkResultModel is non-null and maps the key to true; the Boolean is unboxed, so the
        // map must then contain the key. The first old record whose stored full left and right
        // formulas both equal the model's is taken; null tells the caller to create a new record.
        String resultkey = getResultkey(resultModel.getSetid(), resultModel.getProcess(), resultModel.getCurrency());
        List<DynamicObject> reports = oldresultmap.get(resultkey);
        DynamicObject report = null;
        String fulllformula = resultModel.getFulllformula();
        String fullrformula = resultModel.getFullrformula();

        if(CollectionUtils.isNotEmpty(reports) && allChkResultModel != null && allChkResultModel.get(resultkey)){
            // 根据全量公式匹配，如果匹配不上，就重新生成轨迹单
            Optional<DynamicObject> matchedReport = reports.stream()
                    .filter(dy -> fulllformula.equals(dy.getString("fulllformula")) &&
                            fullrformula.equals(dy.getString("fullrformula"))
                    ).findFirst();
            if (matchedReport.isPresent()) {
                report = matchedReport.get();
                // Moving the match into oldReportAfterCheck and out of the old list stops another
                // model with the same full formulas from claiming the same record.
                oldReportAfterCheck.add(report);
                reports.remove(report);
            }
        }

        return report;
    }


    /**
     * 拼接key
     *
     * @param chkformulaId
     * @param process
     * @return
     */
    public static String getResultkey(long chkformulaId, String process, String currency) {
        // Only the check id forms the key; process and currency do not change it, so it equals
        // buildKey's key for records of the same check, e.g. id 1001 gives "1001".
        return chkformulaId + "";
    }

    public static boolean isText(String formula){
        // True for text wrapped in double quotes, such as a string literal; a one-character text
        // made of a single double quote also counts, since it both starts and ends with it.
        if (isWrapped(formula, "\"")){
            return true;
        }

        return false;
    }
    /**
     * 判断给定的公式是否被特定的字符包裹。
     *
     * @param formula 要检查的公式。
     * @param wrap    要检查的包裹字符。
     * @return 如果公式被指定的字符包裹，则返回true，否则返回false。
     */
    private static boolean isWrapped(String formula, String wrap) {
        // 检查给定的公式是否以指定的包裹字符开头且以包裹字符结尾。
        return formula.startsWith(wrap) && formula.endsWith(wrap);
    }
    /**
     * 处理拓展公式转换成结果含有"子公式: 结果"格式
     *
     * @param abstractFormula 拓展公式
     * @param exprs           id
     * @param formulaResultMap
     * @param resultMap         key:解析表达式id, value:计算结果
     * @return 处理后的公式
     */
    private static String dealExpandFormula(String abstractFormula,
                                            List<String> exprs,
                                             Map<String, Object>formulaResultMap,
                                            Map<String, Object> resultMap) {

        // 分隔符分割
        String[] split = abstractFormula.split("/>");

        // Tags have the form <first|second/>; the split on "/>" is taken once from the original
        // text. For each id, the first piece containing "|id" gives the text after its first "<",
        // split on "|"; the service result for the first part is stored under the id (an exception
        // as "Exception: " plus its message) and the whole tag becomes the second part. Example:
        // "<u1|p1/>+<u2|p2/>" with ids [p1] gives "p1+<u2|p2/>".
        for (String expr : exprs){
            // prefix
            String target = "|" + expr;
            if (abstractFormula.contains(target)){
                // 找到包含当前前缀的字符串
                for(String str : split){

                    if (str.contains(target)){
                        //子公式+计算结果
                        int startIndex =  str.indexOf("<") + 1;

                        String pairFormula = str.substring(startIndex);

                        String[] formulas = pairFormula.split("\\|");

                        if(formulaResultMap.get(formulas[0]) instanceof Exception){
                            resultMap.put(expr, MATCH_EXCEPTION + ((Exception) formulaResultMap.get(formulas[0])).getMessage());
                        }
                        else {
                            resultMap.put(expr, formulaResultMap.get(formulas[0]));
                        }

                        // 包含 < ... /> 标签的子串
                        abstractFormula = abstractFormula.replace("<" + pairFormula + "/>", formulas[1]);
                        break; //找到子公式就退出
                    }
                }
            }
        }
        return abstractFormula;
    }


    /**
     * 构造出结构数据
     * 从公式  ===> <内部公式Id|内部parseExprId/>
     * @param formula
     * @param parsePair
     * @param formulaOldString2UUID
     * @param finalFormulas
     * @return
     */
    private static String buildExpandFormula(String formula,
                                             Pair<String, List<IFormula>> parsePair,
                                             Map<String,String> formulaOldString2UUID,
                                             List<IFormula> finalFormulas){

        // Each V sub-formula is looked up among all parsed sub-formulas by its text, and the first
        // with equal text supplies the tag's second part, so repeated identical calls share one
        // UUID. The first part comes from formulaOldString2UUID under the same text, and
        // String.replace swaps every place that text appears in formula.
        if (CollectionUtils.isNotEmpty(finalFormulas)){
            for (IFormula f : finalFormulas){
                // 包含V函数的IFormula，匹配子公式
                IFormula formula1 = parsePair.p2
                        .stream()
                        .filter(ifn -> f.toString().equals(ifn.toString()))
                        // 匹配不到则不处理
                        .findFirst().orElse(null);
                if (formula1 != null){
                    formula = formula.replace(f.toString(),
                            "<" + formulaOldString2UUID.get(f.toString()) + "|" + formula1.getUUID() + "/>");
                }
            }
        }

        return formula;
    }

    /**
     * 按明细维度展开左右公式，生成钩稽结果模型
     * @param service
     * @param results
     * @param ckm
     */
    public static void addResults(CalculateService service, List<ChkResultModel> results, ChkFormulaModel ckm){

        // Detail dimensions are the dimension numbers of the setting's DETAIL member ranges.
        // getFormulaDetailMem maps each side's detail fields to the members named in its V calls
        // plus a "<modelId>datamodel" entry; getDetailDimMembers turns these into shared stored
        // members; getRealFormula expands each side into one formula per member combination.
        ICalContext ctx = service.get_ctx();
        //detaildim：需要按明细维度拆分的维度集合
        List<String> dims = ckm.getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType()).stream().map(mem -> mem.getDimension().getNumber()).collect(Collectors.toList());
        //leftMap：左公式的明细维度成员及数据模型
        Map<String, String> leftMap = getFormulaDetailMem(ckm.getLeftformula(), dims, ctx.getModelId());
        Map<String, String> rigthMap = getFormulaDetailMem(ckm.getRightformula(), dims, ctx.getModelId());

        Map<String, List<String>> detailDimMembers = getDetailDimMembers(ckm, ctx, dims, leftMap, rigthMap);
        List<String> lefts = getRealFormula(ctx, ckm.getLeftformula(),detailDimMembers,leftMap);
        List<String> rights = getRealFormula(ctx, ckm.getRightformula(),detailDimMembers,rigthMap);

        // Without any left formula no result model is created, even if a right formula exists.
        if(lefts.isEmpty()){
            return;
        }

        // Left-only settings become judge models, one per expanded left formula: the stored
        // formula text has default main and common members added to each V call, while the
        // calculated expression is the expanded text with cell positions removed.
        if(rights.isEmpty()){
            lefts.forEach(leftformula1 -> {

                List<String> formulas = ChkFormulaServiceHelper.getVList(leftformula1);
                List<String> newFormulas = fillDefaultMember(service.get_ctx(), formulas);
                String replacedLeftResult = leftformula1;
                for (int i1 = 0; i1 < formulas.size(); i1++) {
                    String formula = formulas.get(i1);
                    String newFormula = newFormulas.get(i1);
                    replacedLeftResult = replacedLeftResult.replace(formula, newFormula);
                }

                leftformula1 = removeCellPositionParam(leftformula1);
                ExpressStatus lstatus = service.addCalculateExpress(leftformula1);

                setResultModelTemplate(results, ckm, lstatus, replacedLeftResult);
            });
            return;
        }

        //按左右公式个数配对，然后添加进results
        if(lefts.size() > rights.size()){

            // When sizes differ, the shorter side's first formula is paired with every formula of
            // the longer side: three lefts and one right give three models using rights[0], and
            // with three lefts and two rights, rights[1] is never used.
            final String rightformula = rights.get(0);

            lefts.forEach(leftformula -> initResultModel(service, results, ckm, leftformula, rightformula));
        }else if(lefts.size() < rights.size()){

            final String leftformula = lefts.get(0);
            rights.forEach(rightformula -> initResultModel(service, results, ckm, leftformula, rightformula));
        }else{

            // Equal sizes pair by index, the i-th left with the i-th right.
            for (int i = 0; i < lefts.size(); i++) {
                String leftformula = lefts.get(i);
                String rightformula = rights.get(i);
                initResultModel(service, results, ckm, leftformula, rightformula);
            }
        }
    }

    /**
     * 获取明细维度成员集合
     * @param ckm
     * @param ctx
     * @param dims
     * @param leftMap
     * @param rigthMap
     * @return
     */
    private static Map<String, List<String>> getDetailDimMembers(ChkFormulaModel ckm, ICalContext ctx, List<String> dims, Map<String, String> leftMap, Map<String, String> rigthMap) {

        // No detail fields on either side means no expansion. When both sides name detail members
        // but their distinct values (data-model entry included) differ in count, expansion is
        // skipped too and each side stays a single formula.
        if(leftMap.isEmpty() && rigthMap.isEmpty()){
            return Collections.emptyMap();
        }

        if(!leftMap.isEmpty() && !rigthMap.isEmpty() && new HashSet<>(leftMap.values()).size() != new HashSet<>(rigthMap.values()).size()){
            return Collections.emptyMap();
        }

        String leftModel = leftMap.get(ctx.getModelId() + "datamodel");
        String rightModel = rigthMap.get(ctx.getModelId() + "datamodel");

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        // 使用LinkedHashMap确保顺序与entrySet()一致
        Map<String, List<String>> res = new LinkedHashMap<>(16);

        // Each left detail field is widened to the stored members returned by getAllChildren of
        // its member, found in the first view of the dimension that holds it.
        for (Map.Entry<String, String> leftEntry : leftMap.entrySet()) {
            String dimNum = leftEntry.getKey();
            if ((ctx.getModelId() + "datamodel").equals(dimNum)) {
                continue;
            }
            
            // The left data model must be in the model cache, and the field key is resolved as a
            // dimension of that model.
            IBizModelDim dim = epbsModelCache.getBizModelByNum(leftModel).getBizModelDim(dimNum);

            // 找到对应viewId的成员，并将其所有子成员加入统计列表
            MemberBean member = getMemberByViewIds(ctx.getModelId(), dim, leftEntry.getValue());
            // A member found in no view of the dimension leaves this field out of the expansion.
            if (member == null) {
                continue;
            }
            
            // 只获取数据存储的成员
            Set<String> leftMembers = member.getAllChildren().stream()
                    .filter(mem -> MemberStorageTypeEnum.STORED.getValue().equals(mem.getStorageType()))
                    .map(BaseBean::getNumber)
                    .collect(Collectors.toSet());
            
            // With a right data model, the right member's stored members are intersected with the
            // left ones, e.g. left {A1,A2,A3} and right {A2,A3,A4} give [A2,A3] in no fixed order.
            // If the right model has no dimension under the same field, every right field naming
            // the same member number is tried and a later match overwrites an earlier one. A right
            // member that cannot be found adds nothing.
            if (StringUtils.isNotEmpty(rightModel)) {
                IBizModelDim rightDim = epbsModelCache.getBizModelByNum(rightModel).getBizModelDim(dimNum);
                if (rightDim != null) {
                    // 获取右侧成员的所有子成员
                    Optional.ofNullable(rightDim.getMember(rigthMap.get(dimNum))).ifPresent(memberBean -> {
                        Set<String> rightMembers = memberBean.getAllChildren().stream()
                                .filter(mem -> MemberStorageTypeEnum.STORED.getValue().equals(mem.getStorageType()))
                                .map(BaseBean::getNumber)
                                .collect(Collectors.toSet());
                        // 左右两边成员取交集
                        HashSet<String> set = new HashSet<>(leftMembers);
                        set.retainAll(rightMembers);
                        res.put(dimNum, new ArrayList<>(set));
                    });
                } else {
                    rigthMap.forEach((k, v) -> {
                        // 找到右模型中成员相同的维度
                        if (v.equals(leftEntry.getValue())) {
                            IBizModelDim bizModelDim = epbsModelCache.getBizModelByNum(rightModel).getBizModelDim(k);
                            if (bizModelDim != null) {
                                // 获取右侧成员的所有子成员
                                Optional.ofNullable(bizModelDim.getMember(v)).ifPresent(memberBean -> {
                                    Set<String> rightMembers = memberBean.getAllChildren().stream()
                                            .filter(mem -> MemberStorageTypeEnum.STORED.getValue().equals(mem.getStorageType()))
                                            .map(BaseBean::getNumber)
                                            .collect(Collectors.toSet());
                                    // 左右两边成员取交集
                                    HashSet<String> set = new HashSet<>(leftMembers);
                                    set.retainAll(rightMembers);
                                    res.put(dimNum, new ArrayList<>(set));
                                });
                            }
                        }
                    });
                }
            } else {
                // Without a right data model the left members are used alone.
                res.put(dimNum, new ArrayList<>(leftMembers));
            }
        }
        // The setting is marked as detail whenever detail dimensions are configured and expansion
        // was not skipped above, even if no members were found.
        if (!dims.isEmpty()) {
            ckm.setDetail(true);
        }

        return res;
    }


    /**
     * 根据模型ID、维度编码和成员编码获取成员对象
     * 遍历维度被引用的视图，获取成员对象，如果成员对象不为空，则返回
     * @param modelId 模型ID
     * @param dim 维度对象
     * @param memberNumber 成员编码
     * @return MemberBean 获取到的成员对象
     */
    private static MemberBean getMemberByViewIds(long modelId, IBizModelDim dim, String memberNumber) {
        // Searches the dimension's member cache view by view in getViewIds order and returns the
        // first hit; null when no view holds the number.
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dim.getDimensionBean().getNumber());
        for (Long viewId : dim.getViewIds()) {
            MemberBean member = memberCache.getMember(viewId, memberNumber);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    /**
     * 获取公式明细维度的成员
     * @param formula 公式
     * @param dims 明细维度
     * @param modelId 模型id
     * @return 明细维度的成员
     */
    private static Map<String,String> getFormulaDetailMem(String formula,List<String> dims,long modelId){

        // Keys are data-model field numbers and values the member numbers after the first dot,
        // plus one "<modelId>datamodel" entry holding the data model of the last V call. Example:
        // V("M1","Account.A100","Entity.E1") with detail dimension Account gives
        // {"<modelId>datamodel":"M1","Account":"A100"}. When a field appears in several V calls
        // the last member wins.
        Map<String, String> map = new HashMap<>(16);

        if(dims.isEmpty()){
            return map;
        }
        Pair<String, List<IFormula>> pair = ChkFormulaServiceHelper.parseFormula(formula);
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        if(pair == null || CollectionUtils.isEmpty(pair.p2)){
            return map;
        }

        for(IFormula f : pair.p2){


            if(!f.getName().equals(VFormula.getVName())){
                continue;
            }

            String dataModel = f.getParamList().get(0).toString();
            map.put(modelId + "datamodel",dataModel);
            Map<String, IBizModelDim> bizModelDimMap = epbsModelCache.getBizModelByNum(dataModel).getBizModelDimMap();
            
            Map<Long, String> dimId2SelectedField = buildDimId2SelectedField(bizModelDimMap);

            // Parameters after the first are split at the first dot only, so member numbers may
            // contain dots; parameters without a dot, unknown fields and dimensions outside the
            // detail list are skipped.
            for (int i=1;i < f.getParamList().size();i++) {
                ParamItem pi = f.getParamList().get(i);
                String[] sn2n = pi.toString().split("\\.",2);
                if(sn2n.length != 2){
                    continue;
                }
                IBizModelDim bizModelDim = bizModelDimMap.get(sn2n[0]);
                if (bizModelDim == null || bizModelDim.getDimensionBean() == null) {
                    continue; // 防御，不应该出现
                }
                String dimNumber = bizModelDim.getDimensionBean().getNumber();
                if(!dims.contains(dimNumber)){
                    continue;
                }
                
                // 只有当前字段是该维度的选中字段才添加到map中
                String selectedField = dimId2SelectedField.get(bizModelDim.getDimensionId());
                // When one dimension is bound to several fields, only the field that
                // buildDimId2SelectedField picks is recorded, so a dimension gives at most one
                // entry per V call.
                if(sn2n[0].equals(selectedField)){
                    map.put(sn2n[0],sn2n[1]);
                }
            }

        }

        return map;
    }

    /**
     * 初始化result model
     * @param service 计算服务
     * @param results 钩稽结果
     * @param ckm 钩稽设置
     * @param leftformula 左公式
     * @param rightformula 右公式
     */
    private static void initResultModel(CalculateService service,
                                        List<ChkResultModel> results,
                                        ChkFormulaModel ckm,
                                        String leftformula,
                                        String rightformula){
        // Child-expression collection is switched on before both expressions are added; fillResult
        // reads the resulting child expressions. The calculation gets cell-position-free texts,
        // while the model keeps the original texts so injectCellPositionParam can put the
        // positions back later.
        service.setCollectChildParseExpr(true);
        ExpressStatus lstatus = service.addCalculateExpress(removeCellPositionParam(leftformula));

        ExpressStatus rstatus = service.addCalculateExpress(removeCellPositionParam(rightformula));

        setResultModelTemplate(service, results, ckm, lstatus, rstatus, leftformula, rightformula);
    }

    /**
     * 去掉公式参数中的$CELLPOSITION部分
     * @param formula 公式
     * @return 处理后的公式
     */
    private static String removeCellPositionParam(String formula){
        // A null formula or one without the marker is returned as is; otherwise every match of
        // CELL_POSITION_PATTERN is removed.
        if(formula != null && formula.contains("$CELLPOSITION")){
            return CELL_POSITION_PATTERN.matcher(formula).replaceAll("");
        }
        return formula;
    }

    /**
     * 将原始公式中的$CELLPOSITION参数注入到转换后的公式中
     * @param translatedFormula 转换后的标准公式
     * @param originalFormula 原始公式（含$CELLPOSITION参数）
     * @return 注入$CELLPOSITION参数后的公式
     */
    private static String injectCellPositionParam(String translatedFormula, String originalFormula) {
        // Acts only when the original has a $CELLPOSITION parameter and both texts parse into the
        // same number of functions; otherwise the translated text is returned untouched. For each
        // function pair, in parse order, the original's first cell-position parameter is appended,
        // e.g. translated V("M","A.1") with original V("M","A.1","$CELLPOSITION.2.5") becomes
        // V("M","A.1","$CELLPOSITION.2.5").
        if(originalFormula != null && originalFormula.contains("$CELLPOSITION")){
            Pair<String, List<IFormula>> originalPair = ChkFormulaServiceHelper.parseFormula(originalFormula);
            Pair<String, List<IFormula>> translatedPair = ChkFormulaServiceHelper.parseFormula(translatedFormula);
            if(!CollectionUtils.isEmpty(originalPair.p2) && !CollectionUtils.isEmpty(translatedPair.p2) 
                && originalPair.p2.size() == translatedPair.p2.size()){
                List<String> newFormulas = new ArrayList<>(translatedPair.p2.size());
                for(int i = 0; i < translatedPair.p2.size(); i++){
                    IFormula originalF = originalPair.p2.get(i);
                    IFormula translatedF = translatedPair.p2.get(i);
                    for(ParamItem p : originalF.getParamList()){
                        if(p.toString().contains("$CELLPOSITION")){
                            translatedF.getParamList().add(p);
                            break;
                        }
                    }
                    newFormulas.add(fixMarkToFormula(translatedF));
                }
                return fixFormulaIntoLetter(newFormulas, translatedPair.p1);
            }
        }
        return translatedFormula;
    }
    
    /**
     * 创建并填充钩稽结果模板
     * @param service 计算服务
     * @param results 钩稽结果
     * @param ckm 钩稽设置
     * @param lstatus 左公式状态
     * @param rstatus 右公式状态
     * @param lFormula 左公式
     * @param rFormula 右公式
     */
    private static void setResultModelTemplate(CalculateService service,
                                               List<ChkResultModel> results,
                                               ChkFormulaModel ckm,
                                               ExpressStatus lstatus,
                                               ExpressStatus rstatus,
                                               String lFormula,
                                               String rFormula){


        // comparetype must be an integer string or Integer.parseInt throws; the effect comes from
        // the setting's chkeffecttype index, and the setting itself is attached for
        // fillRepProperty.
        ChkResultModel resultModel = new ChkResultModel(lstatus, rstatus, ckm.getLformulatemp(), ckm.getRformulatemp(), lFormula, rFormula
                , Integer.parseInt(ckm.getComparetype()), ckm.getId());
        resultModel.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
        resultModel.setAllowamount(ckm.getAllowamount());

        resultModel.setCkm(ckm);

        results.add(resultModel);
    }

    public static Map<String, List<String>> getMapDim(ChkFormulaModel ckm, ICalContext ctx) {





        return new LinkedHashMap<>(16);
    }

    /**
     * 创建并填充钩稽结果模板
     * @param results 钩稽结果
     * @param ckm 钩稽设置
     * @param lstatus 左公式状态
     * @param lFormula 左公式
     */
    private static void setResultModelTemplate(List<ChkResultModel> results,
                                               ChkFormulaModel ckm,
                                               ExpressStatus lstatus,
                                               String lFormula){


        // Built without a right expression, right template or compare type; addResults uses it
        // when the setting has no right formula.
        ChkResultModel resultModel = new ChkResultModel(lstatus, ckm.getLformulatemp(), lFormula
                , ckm.getId());
        resultModel.setCheckEffect(CHKCheckEffectEnum.getCHKCheckEffectByIndex(ckm.getChkeffecttype()));
        resultModel.setAllowamount(ckm.getAllowamount());

        resultModel.setCkm(ckm);
        //只有左公式，按判断式处理
        resultModel.setJudge(true);

        results.add(resultModel);
    }

    /**
     * 按明细维度展开公式，并补全默认维度、转换百分数
     * @param ctx
     * @param formula
     * @param detailMap  明细维度编码：成员编码集合
     * @param map
     * @return
     */
    public static List<String> getRealFormula(ICalContext ctx, String formula, Map<String, List<String>> detailMap, Map<String,String> map) {

        // An empty formula gives an empty list, which addResults treats as a missing side. Each
        // expanded formula has all spaces removed, its V calls reordered by fixDefaultDim, and its
        // percent literals turned into decimals, so 12% becomes 0.12.
        List<String> formulas = new ArrayList<>(10);
        if(StringUtils.isEmpty(formula)){ //没有公式
            return formulas;
        }

        formulas = cartesianFormulaInDetail(ctx, formula, detailMap, map);

        List<String> newFormulas = new ArrayList<>(formulas.size());

        for(String f : formulas){
            List<String> vList = ChkFormulaServiceHelper.getVList(f);
            List<String> newVList = fixDefaultDim(ctx, vList);

            for(int i=0;i<newVList.size();i++){
                // Both the formula and the V call are stripped of spaces so the V text is found
                // even when spacing differs; each rebuilt call replaces every occurrence of its
                // original.
                f = f.replace(" ", "").replace(vList.get(i).replace(" ", ""), newVList.get(i));
            }
            newFormulas.add(changePercentToDec(f));
        }

        return newFormulas;
    }

    /**
     * 百分比形式转换成对应的浮点数值形式，如：将12%转换到0.12形式
     * @param formula
     * @return
     */
    public static String changePercentToDec(String formula) {

        // Each pass removes at least the first '%', so the loop ends. Each pass rewrites only the
        // first percent literal.
        while(formula.indexOf('%') > -1) {

            int percentSymbolPosition = formula.indexOf('%');
            // 寻找百分比前数字开始的位置
            int numberBegin = getPercentNumberBeginPosition(formula);

            // A start index at or after the percent sign means no digit or dot stands right before
            // it, as in "A%" or a leading "%", and the formula is rejected. Example: "V(x)*12.5%"
            // gives start 5, number 12.5, and the text becomes "V(x)*0.125".
            if (numberBegin >= percentSymbolPosition) {
                throw new KDBizException(ResManager.loadKDString("百分数格式不正确，请检查公式。", "ChkCheckServiceHelper_15", "fi-bcm-business"));
            }
            String percentNumber = formula.substring(numberBegin, percentSymbolPosition);
            try {
                // Division by 100 always terminates, so no rounding is needed; text such as
                // "1.2.3" fails to parse and is rethrown as the same business error.
                BigDecimal number = new BigDecimal(percentNumber).divide(BigDecimal.valueOf(100L));
                formula = formula.substring(0, numberBegin) + number.toString() + formula.substring(percentSymbolPosition + 1);
            } catch (Exception ex) {
                throw new KDBizException(ex, new ErrorCode("",
                        ResManager.loadKDString("百分数格式不正确，请检查公式。",
                                "ChkCheckServiceHelper_15",
                                "fi-bcm-business")));
            }
        }
        return formula;
    }

    /**
     * 获取百分比前数字开始的位置
     * @return
     */
    private static int getPercentNumberBeginPosition(String formula) {
        // Scans left from the character before the first percent sign over digits and dots,
        // returning the index just after the first other character, or 0 when the scan reaches the
        // start.
        int percentSymbolPosition = formula.indexOf("%");
        for (int i = percentSymbolPosition - 1; i >= 0; i--) {
            if (!Character.isDigit(formula.charAt(i)) && '.' != formula.charAt(i)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * 按明细维度成员展开公式
     * @param ctx
     * @param formula
     * @param detailMap
     * @param map
     * @return
     */
    private static List<String> cartesianFormulaInDetail(ICalContext ctx, String formula, Map<String, List<String>> detailMap, Map<String, String> map) {

        // Without detail members, or when no combination applies to this formula, the formula
        // itself is the only expansion.
        List<String> res = new ArrayList<>(10);


        if(MapUtils.isEmpty(detailMap)){
            res.add(formula);
            return res;
        }

        // Only detail dimensions named in this side's map take part, so the two sides can expand
        // over different subsets.
        List<String> dimcarte = cartesianDim(detailMap,map);

        if(dimcarte.isEmpty()){
            res.add(formula);
            return res;
        }


        return cartesianFormulaInChkCheck(dimcarte, formula, ctx);
    }

    /**
     * 将维度成员组合注入公式的V函数，非多维模型时将维度与成员的连接符替换为@
     * @param dimcarte
     * @param formula
     * @param ctx
     * @return
     */
    public static List<String> cartesianFormulaInChkCheck(List<String> dimcarte, String formula, ICalContext ctx){
        // Each combination string such as "Account.A1, Entity.E1" gives one formula, parsed
        // afresh: for each "dim.member" piece, every V call loses its string parameters starting
        // with "dim." and gains the piece. For a data model that is not multi-dimensional the
        // first dot becomes "@", e.g. "Account@A1". Spaces are removed from the printed result.
        List<String> list = new ArrayList<>(dimcarte.size());
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        try {
            for (String s : dimcarte) {
                Expression exp = ExcelFormulaParserHelper.parse(formula);
                String[] ss = s.split(",");
                for (String str : ss) {
                    ExcelFormulaParserHelper.walk(exp, (expr) -> {
                        if (expr instanceof FunctionExpr && ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("V")) {
                            FunctionExpr fun = (FunctionExpr) expr;
                            List<Object> parameters = fun.getParameters();
                            Object dataModel = parameters.get(0);
                            BizModelBean bizModel = epbsModelCache.getBizModelByNum(dataModel.toString().replace("\"", ""));
                            StringExpr s1 = new StringExpr(str.trim());
                            String[] dim = s1.getValue().split("\\.");
                            // 删除掉同一维度的原有参数
                            parameters.removeIf(parm -> parm instanceof StringExpr && ((StringExpr) parm).getValue().startsWith(dim[0] + "."));
                            if (bizModel.isMultiAndNotExtModel()) {
                                parameters.add(s1);
                            } else {
                                // 非多维模型，直接替换维度成员的连接符为@
                                parameters.add(new StringExpr(s1.getValue().replaceFirst("\\.", "@")));
                            }
                        }
                    });
                }
                list.add(exp.toString().replace(" ", ""));
            }
        } catch (Exception e) {
            // Any failure is logged and the formulas built so far are returned, so the list can be
            // shorter than the combinations.
            LOG.error("cartesianFormulaInChkCheck error!", e);
        }
        return list;
    }

    private static Set<Object> getDims(FunctionExpr fun) {

        // Maps each string parameter to its text before the first dot, trimmed, and keeps other
        // parameters as they are, giving the dimension prefixes a function already names.
        Set<Object> dims = fun.getParameters().stream().map(p -> {
            if(p instanceof StringExpr){
                StringExpr param = (StringExpr)p;
                return param.getValue().split("\\.")[0].trim();
            }
            return p;
        }).collect(Collectors.toSet());

        return dims;
    }

    private static boolean containDim(Set<Object> dims, String dim){
        return dims.contains(dim);
    }

    /**
     * 维度笛卡尔积计算
     * @param numbermap
     * @return
     */
    private static List<String> cartesianDim(Map<String, List<String>> numbermap, Map<String, String> map) {

        // Dimensions are kept only when the side's map names them as a key or a value; each member
        // is prefixed with "dim." and CartesianUtil.cartesianProduct forms the combinations. Each
        // combination is printed with List.toString and stripped of its brackets, so [Account.A1,
        // Entity.E1] becomes "Account.A1, Entity.E1", the form cartesianFormulaInChkCheck splits
        // on commas and trims.
        List<String> list = new ArrayList<>();
        //获得map中的键值对
        Set<Map.Entry<String, List<String>>> entrySet = numbermap.entrySet();
        List<String[]> ls = new ArrayList<>(entrySet.size());

        numbermap.forEach((k,v)->{

            //只处理公式中出现的维度
            if(map.containsKey(k) || map.containsValue(k)){

                List<String> l = new ArrayList<>(v.size());
                v.forEach(s -> l.add(k+ "." +s));
                ls.add(l.toArray(new String[0]));
            }

        });

        List<List<String>> ll = CartesianUtil.cartesianProduct(ls.toArray(new String[ls.size()][]));
        ll.forEach(e -> {
            StringBuilder bf = new StringBuilder();
            bf.append(e);
            bf.deleteCharAt(0);
            bf.deleteCharAt(bf.length() -1);
            list.add(bf.toString());
        });

        return list;
    }

    /**
     * 获取钩稽单对应的钩稽关系id
     * @param ctx
     * @return
     */
    public static List<Long> getFormulaIdByReportId(ICalContext ctx){

        // No reportIds property gives an empty list without querying. Otherwise the check ids are
        // cached per thread with the context object as key, so later calls with that context in
        // the same thread reuse them even if reportIds has changed.
        if(ctx.getProperty("reportIds") == null){
            return Collections.emptyList();
        }

        return ThreadCache.get(ctx, () -> {
            QFilter qFilter = new QFilter("id","in", ctx.getProperty("reportIds"));
            DynamicObjectCollection chkreports = QueryServiceHelper.query("emr_artcheckrpt", "artcheck.id", qFilter.toArray());

            return chkreports.stream().map(dy -> dy.getLong("artcheck.id")).collect(Collectors.toList());
        });
    }


    /**
     * 获取计算engie计算池
     * @param formula
     * @return
     */
    public static FormulaPoolManager getPoolMng(String formula){

        // One CalculateService is kept per thread, built on the context from getICalContext;
        // clearing it drops expressions from earlier calls, and the returned pool belongs to that
        // shared service, so the next call in the same thread clears it as well.
        CalculateService service = ThreadCache.get("getCalculateService-from-cache", () ->{
            ICalContext ctx = ArticulationCheckServiceHelper.getICalContext();
            CalculateService service1 = new CalculateService(ctx);
            return service1;
        });
        service.clear();
        // 注意：由于这里是获取公式计算池，所以将百分比的公式转化成可以计算的
        formula = changePercentToDec(formula);
        service.addCalculateExpress(formula);

        return service.getPoolMng();
    }
    public static ICalContext getICalContext(){
        ICalContext ctx = new CalContext(0L, 0L, 0L, 0L, null);
        return ctx;
    }

    public static void fillCommonProperty2CTX(ICalContext ctx) {

        // orgIds becomes a one-item list with the context's org id, the form getComFilter uses in
        // its "in" filter; mainDim holds the main dimension number from the report scheme.
        ctx.setProperty("orgIds", Collections.singletonList(ctx.getOrgId()));

        // 主体维度编码
        String mainDim = ArticulationCheckHelper.getMaiDim(ctx.getSchemeId());
        ctx.setProperty("mainDim", mainDim);

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        String currencyNumber = epbsModelCache.getCurrencyDimension().getNumber();

        // Only the first common dimension that is the model's currency dimension with member
        // number "DC" changes: its member becomes the org's default currency member, with view,
        // view number, parent number ("" without a parent), id, number and name from that member,
        // while the original number of the old member is kept.
        ctx.getCalCommonDims().stream()
                .filter(calCommonDim ->
                        currencyNumber.equals(calCommonDim.getDimNum()) &&
                                "DC".equals(calCommonDim.getMember().getNumber()))
                .findFirst()
                .ifPresent(calCommonDim -> {
                    DimensionBean mainDimension = epbsModelCache.getDimension(mainDim);
                    MemberBean member = EpbsMemberCacheHelper.get(ctx.getModelId(), mainDimension.getId()).getMember(ctx.getOrgId());
                    MemberBean defCurrencyBean = member.getDefCurrencyBean();
                    ViewBean viewBean = epbsModelCache.getViewById(member.getViewId());
                    String parentNum = Optional.ofNullable(defCurrencyBean.getParent()).map(BaseBean::getNumber).orElseGet(() -> "");
                    String oriNum = Optional.ofNullable(calCommonDim.getMember()).map(CalMember::getOriNum).orElseGet(() -> "");
                    CalMember newCalMember = new CalMember(defCurrencyBean.getViewId(), viewBean.getNumber(), parentNum, oriNum,
                            defCurrencyBean.getId(), defCurrencyBean.getNumber(), defCurrencyBean.getNameString());
                    calCommonDim.setMember(newCalMember);
                });

    }

    /**
     * Folds the stored result types of a template for one org into a report state: no results for
     * the template give SUCCESS, UNCHECK entries are ignored, the first UNPASS or
     * UNPASSBUTNOTEFFECT gives FAIL, any other type gives SUCCESS, and only UNCHECK entries leave
     * UNCHECK. Example: [UNCHECK, PASS, UNPASS] gives FAIL and [UNCHECK] gives UNCHECK.
     */
    public static String getTemplateCheckResult(long modelId,long schemaId,long mainMem,Map<String, Long> filteMap,long templateId){

        Long businessId = getBusinessId(modelId, schemaId);
        //每个模板下每个钩稽算式的结果
        ArrayListMultimap<Long, Integer> templateReportMap = getTemplateReportMap(modelId, businessId, schemaId, mainMem, filteMap);
        if(templateReportMap == null || templateReportMap.isEmpty()|| !templateReportMap.containsKey(templateId)){
            //不存在钩稽，默认通过
            return ReportCheckResultEnum.SUCCESS.getIndex();
        }


        String typeS = ReportCheckResultEnum.UNCHECK.getIndex();
        for (Integer type : templateReportMap.get(templateId)) {
            if(type == ChkResultTypeEnum.UNCHECK.getIndex()){
                continue;
            }

            if(type == ChkResultTypeEnum.UNPASS.getIndex() || type == ChkResultTypeEnum.UNPASSBUTNOTEFFECT.getIndex()){
                //不通过
                typeS = ReportCheckResultEnum.FAIL.getIndex();
                break;
            }
            typeS = ReportCheckResultEnum.SUCCESS.getIndex();
        }

        return typeS;
    }

    public static Long getBusinessId(long modelId,long schemaId) {

        // Cached per thread by scheme id alone, so another model id with the same scheme id in
        // that thread gets the first answer. A DOMAIN scheme returns its bizmodelid, RELATION and
        // MUITL schemes the domain id of their business model, and any other type 0.
        return (Long) ThreadCache.get("getBusinessId" + schemaId, () -> {
            DynamicObject object = ArticulationCheckHelper.loadReportScheme(schemaId);

            if (object.getString("biztype").equals(BizModelTypeEnum.DOMAIN.getValue())) {
                return object.getLong("bizmodelid");
            } else {
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);


                if (object.getString("biztype").equals(BizModelTypeEnum.RELATION.getValue()) || object.getString("biztype").equals(BizModelTypeEnum.MUITL.getValue())) {
                    BizModelBean bizmodelid = epbsModelCache.getBizModelById(object.getLong("bizmodelid"));
                    return bizmodelid.getBizModelDomainId();
                } else {
                    return 0L;
                }
            }
        });
    }


    /**
     * 返回指定主体下的map
     * map的key为templateid,value为对应的钩稽结果
     * @return
     */
    public static ArrayListMultimap<Long/**template**/, Integer/**result type**/> getTemplateReportMap(long modelId, long businessId,
                                                                                           long schemaId, long mainMem, Map<String, Long> filteMap) {

        // The global cache keeps the map for every org at once under the key from getReportKey,
        // and only mainMem's entry is returned, null when that org has no records. Only settings
        // with status "1" and records with isdetail "0" are read; a record's type is added under
        // every template of its setting, so a setting linked to T1 and T2 with a type-2 record for
        // org 100 gives org 100 T1->2 and T2->2.
        String reportKey = getReportKey(modelId, businessId, schemaId, filteMap);
        Map<Long, ArrayListMultimap<Long/**template**/, Integer/**result type**/>> res = (Map<Long, ArrayListMultimap<Long/**template**/, Integer/**result type**/>>)
                GlobalCacheServiceHelper.getCommonCache().getOrLoad("getTemplateReportMap" + reportKey, () -> {

                    QFBuilder qFilter = new QFBuilder("model", "=", modelId);
                    qFilter.add("businessmodel", "=", businessId);
                    qFilter.add("reportscheme", "=", schemaId);
                    qFilter.add("status", "=", "1");

                    DynamicObjectCollection dyns = QueryServiceHelper.query("emr_artcheck",
                            "id,multitemplate.fbasedataid", qFilter.toArray());
                    ArrayListMultimap<Long/**artcheck**/, Long/**template**/> multiMap = ArrayListMultimap.create();

                    for(DynamicObject dyn : dyns){
                        multiMap.put(dyn.getLong("id"), dyn.getLong("multitemplate.fbasedataid"));
                    }

                    QFBuilder qFilter1 = new QFBuilder("model", "=", modelId);
                    qFilter1.and("businessmodel", "=", businessId);
                    qFilter1.and("reportscheme", "=", schemaId);
                    filteMap.forEach((k,v) -> qFilter1.and(k, "=", v));
                    qFilter1.and("isdetail", "=", "0");
                    DynamicObjectCollection rpts = QueryServiceHelper.query("emr_artcheckrpt",
                            "maindimmem,resulttype,artcheck.id", qFilter1.toArray());

                    Map<Long/**mem**/, ArrayListMultimap<Long/**template**/, Integer/**result type**/>> result = new HashMap<>(16);
                    for(DynamicObject rpt : rpts){
                        ArrayListMultimap<Long/**template**/, Integer/**result type**/> tempMap = result.computeIfAbsent(rpt.getLong("maindimmem"), k -> ArrayListMultimap.create());
                        long artId = rpt.getLong("artcheck.id");
                        // Records of settings not loaded above map to no template and are skipped,
                        // since the multimap returns an empty list for unknown keys.
                        List<Long> tempId = multiMap.get(artId);
                        for(Long temp : tempId) {
                            tempMap.put(temp, rpt.getInt("resulttype"));
                        }
                    }

                    return result;
                });

        return res.get(mainMem);
    }

    public static String getReportKey(long modelId, long businessId, long schemaId, Map<String, Long> filteMap) {

        // Joins model, business and scheme ids and then the filter values in the map's iteration
        // order with commas, e.g. "1,2,3,10,20"; filter field names are not part of the key.
        StringJoiner joiner = new StringJoiner(",");
        joiner.add(modelId + "");
        joiner.add(businessId + "");
        joiner.add(schemaId + "");

        filteMap.values().forEach(v -> {
            joiner.add(v + "");
        });

        return joiner.toString();
    }

    public static void removeTemplateReportMap(long modelId,long businessId,long schemaId){

        // Drops every cached entry whose key starts with these model, business and scheme ids,
        // whatever filter values follow.
        StringJoiner joiner = new StringJoiner(",");
        joiner.add(modelId + "");
        joiner.add(businessId + "");
        joiner.add(schemaId + "");

        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("getTemplateReportMap" + joiner);
    }




    /**
     * 查询模板对应钩稽关系的钩稽单，对于没有钩稽单的钩稽关系，补充创建钩稽单
     * @param modelId
     * @param businessId
     * @param schemaId
     * @param main
     * @param mainDim
     * @param tems
     * @param dimInfos
     * @param alls
     * @param memberMap
     */
    public static void fillContextReportIds(long modelId, Long businessId, long schemaId, String main, Long mainDim,
                                            List<Long> tems, Map<String, Long> dimInfos, List<Long> alls, Map<String, Long> memberMap) {

        // 生成 field -> DC 实际 Long ID 的映射
        Map<String, Long> dcConvertedFields = getDcMap(modelId, main, mainDim, dimInfos, memberMap);

        // Finds the enabled settings linked to any of the templates, then the non-detail records
        // of those settings for this main member and these field values. Every found record id is
        // appended to alls; settings with no record get a new UNCHECK record when they are in the
        // set returned by ChkCheckReportListHelper.getArticulationInUnScopeMems, and those ids are
        // appended too.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("businessmodel", "=", businessId);
        qfBuilder.and("reportscheme", "=", schemaId);
        qfBuilder.and("multitemplate.fbasedataid", "in", tems);
        qfBuilder.and("status", "=", "1");

        DynamicObjectCollection query = QueryServiceHelper.query("emr_artcheck",
                "id", qfBuilder.toArray());
        List<Long> arts = query.stream().map(qu -> qu.getLong("id")).collect(Collectors.toList());

        QFBuilder qfBuilder1 = new QFBuilder("model", "=", modelId);
        qfBuilder1.and("businessmodel", "=", businessId);
        qfBuilder1.and("reportscheme", "=", schemaId);
        qfBuilder1.and("artcheck", "in", arts);
        qfBuilder1.and("maindimmem", "=", mainDim);

        // 币别字段值既可以是DC，也可以是主体的默认币别
        for(Map.Entry<String, Long> e : dimInfos.entrySet()) {
            // A field whose member is the currency "DC" matches records holding either the given
            // id or the org's default currency id, as [<given id>, <default id>]; every other
            // field must match exactly.
            Long defCurrencyId = dcConvertedFields.get(e.getKey());
            if (defCurrencyId != null) {
                // 碰到币别字段，使用 IN 查询：同时查两种币别的报表
                qfBuilder1.and(e.getKey(), "in", Arrays.asList(e.getValue(), defCurrencyId));
            } else {
                // 其他字段使用普通 = 查询
                qfBuilder1.and(e.getKey(), "=", e.getValue());
            }
        }
        qfBuilder1.and("isdetail", "=", "0");

        DynamicObjectCollection reports = QueryServiceHelper.query("emr_artcheckrpt",
                "id,artcheck", qfBuilder1.toArray());
        // A setting may be listed more than once here when it has several records; the filter
        // below only tests membership.
        List<Long> contains = reports.stream().map(rep -> rep.getLong("artcheck")).collect(Collectors.toList());

        List<Long> notContains = arts.stream()
                .filter(a -> !contains.contains(a)).collect(Collectors.toList());
        reports.forEach(rep -> alls.add(rep.getLong("id")));

        if (!notContains.isEmpty()) {
            List<DynamicObject> newObjs = new ArrayList<>(10);
            Map<String, Long> tempMap = new HashMap<>(16); // 主体及其他维度成员
            tempMap.putAll(memberMap);
            tempMap.put(main, mainDim);
            // tempMap adds the main dimension and its member to the dimension member map before
            // the filter is applied.
            Set<Long> afterFilter = ChkCheckReportListHelper.getArticulationInUnScopeMems(new HashSet<>(notContains), tempMap);
            for(Long checkId : afterFilter){
                DynamicObject rpt = BusinessDataServiceHelper.newDynamicObject("emr_artcheckrpt");
                long id = GlobalIdUtil.genGlobalLongId();
                rpt.set("id", id);
                rpt.set("model", modelId);
                rpt.set("businessmodel", businessId);
                rpt.set("artcheck", checkId);
                rpt.set("reportscheme", schemaId);
                // New records store the result type as a string and, for DC currency fields, the
                // converted default currency id instead of the given id, which the "in" condition
                // above also matches on the next lookup.
                rpt.set("resulttype", String.valueOf(ChkResultTypeEnum.UNCHECK.getIndex()));
                rpt.set("maindimmem", mainDim);

                // 新生成报表时，币别字段存DC转化后的Long ID
                for(Map.Entry<String, Long> e : dimInfos.entrySet()) {
                    Long defCurrencyId = dcConvertedFields.get(e.getKey());
                    rpt.set(e.getKey(), defCurrencyId != null ? defCurrencyId : e.getValue());
                }

                newObjs.add(rpt);
                alls.add(id);
            }
            if(!newObjs.isEmpty()) {
                // All new records are saved in one call, and only when there is at least one.
                SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 获取币别字段为DC时转化后的主体默认币别 LongID
     *
     * @param modelId 模型Long ID
     * @param main 主体维度编码
     * @param mainDim 主体成员的Long ID
     * @param dimInfos 字段名到成员ID的映射
     * @param memberMap 维度编码到成员ID的映射
     * @return 币别字段名到DC转化后的默认币别LongID的映射
     */
    @NotNull
    public static Map<String, Long> getDcMap(long modelId, String main, Long mainDim, Map<String, Long> dimInfos, Map<String, Long> memberMap) {

        // Holds field name -> default currency id only for fields whose member is the currency
        // member "DC"; it stays empty when the model has no currency dimension or memberMap is
        // empty.
        Map<String, Long> dcConvertedFields = new HashMap<>(4);

        // 获取模型中所有币别维度的编码
        Set<String> currencyDimNums = DCLogicHelper.getDimsByDimType(modelId, DimTypeEnum.Currency);
        if (CollectionUtils.isNotEmpty(currencyDimNums) && MapUtils.isNotEmpty(memberMap)) {
            // 打平成员信息：成员LongID -> 维度number
            // 同时检测重复成员ID - 如果不同维度包含相同成员ID，移除该成员以避免映射错误
            Map<Long, String> memberId2DimNum = new HashMap<>(memberMap.size());
            Set<Long> ambiguousMemberIds = new HashSet<>();
            // memberMap is inverted to member id -> dimension number, and an id found under two
            // dimensions is dropped entirely: {Currency:5, Other:5} leaves id 5 unmapped, so a
            // field holding 5 is never converted.
            for (Map.Entry<String, Long> e: memberMap.entrySet()) {
                Long mid = e.getValue();
                if (memberId2DimNum.containsKey(mid)) {
                    ambiguousMemberIds.add(mid);
                    continue;
                }
                memberId2DimNum.put(mid, e.getKey());
            }
            ambiguousMemberIds.forEach(memberId2DimNum::remove);

            DimensionBean mainDimBean = null;
            // A KDBizException from the model cache counts as an unknown main dimension and leaves
            // the result empty.
            try {
                mainDimBean = EpbsModelCacheHelper.get(modelId).getDimension(main);
            } catch (KDBizException e) {
                mainDimBean = null;
            }
            if (mainDimBean != null) {
                MemberBean mainMemBean = EpbsMemberCacheHelper.get(modelId, mainDimBean.getId()).getMember(mainDim);
                // 遍历所有字段，对于币别为DC的字段进行转化
                for (Map.Entry<String, Long> entry : dimInfos.entrySet()) {
                    Long memberId = entry.getValue();
                    String dimNum = memberId2DimNum.get(memberId);
                    // Only fields whose member id maps to a currency dimension are examined; the
                    // default currency comes from DCLogicHelper for the main member, and a null or
                    // 0 id leaves the field unconverted.
                    if (dimNum != null && currencyDimNums.contains(dimNum)) {
                        // 判断这个币别字段的成员是否DC，如果是，则转化
                        DimensionBean curDimBean = null;
                        try {
                            curDimBean = EpbsModelCacheHelper.get(modelId).getDimension(dimNum);
                        } catch (KDBizException e) {
                            curDimBean = null;
                        }
                        if (curDimBean != null) {
                            MemberBean currencyMember = EpbsMemberCacheHelper.get(modelId, curDimBean.getId()).getMember(memberId);
                            if (currencyMember != null && "DC".equals(currencyMember.getNumber())) {
                                Long defCurrencyId = DCLogicHelper.getDefaultCurrency(modelId, mainMemBean, dimNum);
                                if (defCurrencyId != null && defCurrencyId != 0L) {
                                    dcConvertedFields.put(entry.getKey(), defCurrencyId);
                                    LOG.info("DC币别转换: dimNum={}, DC memberId={}, defaultCurrencyId={}", dimNum, memberId, defCurrencyId);
                                }
                            }
                        }
                    }
                }
            }
        }
        return dcConvertedFields;
    }

    /**
     * 用于获取钩稽范围记录实体记录
     *
     * @param memberRangeEntries
     * @return
     */
    public static String toChkScope(List<MemberRangeEntry> memberRangeEntries) {

        // Builds one segment per range entry as "dim:range[number],range[number];", with range the
        // number of the RangeEnum for each member's scope; dimension Account with members A1 and
        // A2 gives "Account:r1[A1],r2[A2];" where r1 and r2 are those range numbers. An empty list
        // gives an empty string.
        StringBuilder str = new StringBuilder();

        for (MemberRangeEntry entry : memberRangeEntries) {
            Dimension dimension = entry.getDimension();
            str.append(dimension.getNumber()).append(":");
            List<String> memberList = new ArrayList<>(memberRangeEntries.size());
            for (ChkMember member : entry.getAllMembProperties()) {
                memberList.add(RangeEnum.getRangeByVal(member.getScope()).getNumber()
                        + "[" + member.getNumber() + "]");
            }
            str.append(String.join(",", memberList)).append(";");
        }

        return str.toString();
    }


    /**
     * 钩稽检查
     *
     * @param plugin
     * @param ctx
     * @param closeCallBack
     * @param jobTitle
     * @param taskClassName
     * @param customParams
     */
    public static void createCheckTask(AbstractFormPlugin plugin, Object ctx, CloseCallBack closeCallBack,
                                       String jobTitle, String taskClassName, Map<String, Object> customParams) {

        // Opens a real-time job form on the plugin that runs taskClassName with ctx as its
        // context; the job can run in the background, be closed and be stopped, and closeCallBack
        // is passed to showForm. Null customParams adds nothing.
        RealTimeJobBuilder builder = new RealTimeJobBuilder();
        // 设置任务上下文参数
        builder.setContext(ctx);
        builder.setJobTitle(jobTitle);
        builder.setTaskClassName(taskClassName);
        builder.setCanBackground(true);
        builder.setShowClose(true);
        builder.setShowClose(true);
        builder.setCanStop(true);
        if (customParams != null) {
            customParams.forEach(builder::addCustomParams);
        }

        builder.showForm(plugin, closeCallBack);
    }

    /**
     * 根据模板ID获取勾稽设置ID
     *
     * @param ids   模板id
     * @param modelId 模型id
     * @return
     */
    public static List<Long> getFormulaSettingIdsByNum(Collection<Long> ids, long modelId) {


        //语句查询 根据模板id查询勾稽规则的id
        QFilter modelqf = new QFilter("model","=",modelId)
                .and(new QFilter("status","=", CHKFormulaStatusEnum.enable.getIndex()))
                .and(new QFilter("multitemplate.fbasedataid.id", "in", ids));

        // Matches enabled settings of the model linked to any of the given template ids; report
        // scheme and business model are not filtered.
        DynamicObjectCollection doc =QueryServiceHelper.query("emr_artcheck",
                "id", new QFilter[]{modelqf});


        return doc.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 列表界面发起钩稽检查
     */
    public static void checkUp(AbstractFormPlugin formPlugin, IPageCache iPageCache, long modelId, long schemeId, String mainDim, String metaDataEntity){
        // At least one selected row is required in the bill list; otherwise a tip is shown and
        // nothing runs.
        BillList billList = (BillList)formPlugin.getView().getControl(BILLLISTID);
        ListSelectedRowCollection coll = billList.getSelectedRows();
        if (coll.isEmpty()) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择操作数据行。", "ReportListPlugin_8", "epm-emr-formplugin"));
            return;
        }
        List<Object> ids = coll.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        // 过滤条件
        Map<String, ReportAreaDimInfo> dimInfos = EmrEditReportHelper.getReportListDimInfos(iPageCache);

        // 除主体维度外的公共维度
        List<CalCommonDim> commonDim = new ArrayList<>(10);

        // 全部维度编码：成员ID
        Map<String, Long> memberMap = new HashMap<>(16);

        // DC转化时使用，字段名:成员ID
        Map<String, Long> mapping = new HashMap<>(16);

        // Dimensions whose entity differs from metaDataEntity become common dimensions and add a
        // field name -> member id entry for the DC conversion; every dimension, that one included,
        // goes into memberMap by dimension number.
        dimInfos.forEach((k, v) -> {
            ReportRecordDimMember dimMember = v.getDimMember();
            if (!v.getEntity().equals(metaDataEntity)) {
                CalMember calMember = new CalMember(dimMember.getViewId(), dimMember.getViewNumber(),
                        dimMember.getParentNum(), dimMember.getOriNum() == null ? "" : dimMember.getOriNum(),
                        dimMember.getId(), dimMember.getNumber(), dimMember.getName());
                CalCommonDim dim = new CalCommonDim(v.getDimNum(), v.getFieldNum(), v.getFieldName(), v.getEntity(), calMember);
                commonDim.add(dim);

                // DC转换时使用，使用实体字段名称作为关键词:成员的ID
                mapping.put(v.getFieldName(), dimMember.getId());
            }

            memberMap.put(v.getDimNum(), v.getDimMember().getId());
        });

        // One context per main member of the selected rows is built, which may also create missing
        // unchecked records, and all contexts go to a single ChkCheckTask job answered by the
        // "chkTask" callback.
        List<CalContext> ctxList = getCalContextList(modelId, schemeId, mainDim, ids, true, commonDim, mapping, memberMap);

        ArticulationCheckServiceHelper.createCheckTask(formPlugin,
                ctxList,
                new CloseCallBack(formPlugin, "chkTask"),
                ResManager.loadKDString("勾稽检查", "ArticulationCheckReportListPlugin_8", "epm-emr-formplugin"),
                "kd.epm.emr.business.rules.articulationcheck.task.ChkCheckTask",
                null);
    }

    public static List<CalContext> getCalContextList(long modelId, long schemeId, String mainDim, List<Object> ids,
                                                     boolean isFromList, List<CalCommonDim> commonDim,
                                                     Map<String, Long> mapping, Map<String, Long> memberMap) {

        List<CalContext> ctxList = new ArrayList<>(10);

        // 按主体分组，每个主体对应模板id集合：主体：模板
        Map<Long, List<Long>> org2TempIds = new HashMap<>(16);

        // Rows come from emr_reportlistentity when isFromList is true and from emr_reportentity
        // otherwise; their templates are grouped by main member, duplicates kept.
        DynamicObjectCollection reportList = QueryServiceHelper.query(isFromList?"emr_reportlistentity": "emr_reportentity",
                "maindimmem,template",
                new QFilter("id", "in", ids).toArray());
        reportList.forEach(r -> {
            // 主体id -> 模板id
            org2TempIds.computeIfAbsent(r.getLong("maindimmem"),
                            k -> new ArrayList<>())
                    .add(r.getLong("template"));
        });

        for (Map.Entry<Long, List<Long>> entry : org2TempIds.entrySet()) {

            Long orgId = entry.getKey();
            List<Long> tems = entry.getValue();
            Long businessId = ArticulationCheckServiceHelper.getBusinessId(modelId, schemeId);

            // Every context shares the same commonDim list instance; the source type CHECK_REPORT
            // makes check use the report check service.
            CalContext ctx = new CalContext(modelId, businessId, schemeId, orgId, commonDim);
            ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT.getSourceType());

            List<Long> alls = new ArrayList<>(10);
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, mainDim);
            // 填充钩稽上下文reportids
            ArticulationCheckServiceHelper.fillContextReportIds(modelId, businessId, schemeId, mainDim, orgId, tems,
                    mapping, alls, memberMap);

            ctx.setProperty("reportIds", alls);
            ctx.setProperty("tempIds", tems);
            // The main member must exist in the member cache of mainDim, since its number becomes
            // the context's org.
            ctx.setOrg(epbsMemberCache.getMember(orgId).getNumber());
            ctxList.add(ctx);
        }

        return ctxList;
    }

    /**
     *
     * @param iFormView 界面参数
     * @param modelId 模型ID
     * @param schemeId 方案ID
     * @param curReportRecordDimMems 当前报表记录维度成员
     * @param mainDimNum 主维度编码
     * @param templateId 模板ID
     * @return 执行钩稽后的结果ID列表
     */
    public static List<Long> execCheckUp(IFormView iFormView, long modelId, long schemeId, Map<String, ReportRecordDimMember> curReportRecordDimMems, String mainDimNum, long templateId) {
        // Builds one context from the current record's dimension members, runs check synchronously
        // and reports the outcome on the view; errors are shown with the org number and logged,
        // not thrown, and the record ids, new ones included, are returned either way.
        Long businessId = ArticulationCheckServiceHelper.getBusinessId(modelId, schemeId);
        List<CalCommonDim> commonDim = new ArrayList<>(10);
        // 全部维度编码：成员ID
        Map<String, Long> memberMap = new HashMap<>(16);

        // 编码:方案实体名
        LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(schemeId);
        Map<String, Long> mapping = new HashMap<>(16);
        // The main dimension is skipped here and used only as the context's org; every other
        // dimension becomes a common dimension whose field name comes from the scheme's dimension
        // map, with empty field number and entity.
        curReportRecordDimMems.forEach((k, v) -> {
            if(k.equals(mainDimNum)){
                return;
            }
            CalMember calMember = new CalMember(v.getViewId(), v.getViewNumber(), v.getParentNum(), v.getOriNum() == null ? "" : v.getOriNum(), v.getId(), v.getNumber(), v.getName());
            CalCommonDim dim = new CalCommonDim(k,"",map.get(k),"",calMember);
            commonDim.add(dim);
            // 使用实体字段名称作为关键词:成员的ID
            mapping.put(map.get(k),v.getId());
            memberMap.put(k, v.getId());
        });
        ReportRecordDimMember mainMem = curReportRecordDimMems.get(mainDimNum);
        CalContext ctx = new CalContext(modelId, businessId, schemeId, mainMem.getId(), commonDim);
        ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT.getSourceType());

        List<Long> tems = Collections.singletonList(templateId);
        List<Long> alls = new ArrayList<>(10);
        // 填充钩稽上下文reportids
        ArticulationCheckServiceHelper.fillContextReportIds(modelId, businessId, schemeId, mainDimNum, mainMem.getId(), tems, mapping, alls, memberMap);

        ctx.setProperty("reportIds", alls);
        ctx.setProperty("tempIds", tems);
        ctx.setOrg(mainMem.getNumber());

        try {
            ArticulationCheckServiceHelper.check(ctx);

            iFormView.showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ArticulationCheckReportListPlugin_9", "epm-emr-formplugin"));
        } catch (Exception e) {
            iFormView.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”已经跳过勾稽检查，具体原因：“%2$s”。", "ChkCheckTask_0", "epm-emr-business"), ctx.getOrg(), e.getMessage()));
            LOG.error("chkCheck Error:", e);
        }
        return alls;
    }

    /**
     * @param modelId
     * @param schemeId
     * @param mainDim  主体维度编码
     * @param ids
     * @param isFromList
     * @param commonDim  除主体外的其他维度
     * @param mapping
     * @param memberMap
     * @return
     */
    public static Map<Pair<Long, Long>, CheckResultenum> check(long modelId, long schemeId, String mainDim,
                                                               List<Object> ids,
                                                               boolean isFromList, List<CalCommonDim> commonDim,
                                                               Map<String, Long> mapping, Map<String, Long> memberMap) {

        // Workers write at the same time, so results is a ConcurrentHashMap keyed by (org id,
        // template id).
        Map<Pair<Long, Long>, CheckResultenum> results = new ConcurrentHashMap<>();

        List<CalContext> ctxList = getCalContextList(modelId, schemeId, mainDim, ids,
                isFromList, commonDim, mapping, memberMap);

        // 提交多任务计算
        CountDownLatch countDownLatch = new CountDownLatch(ctxList.size());

        // Each context runs on the EMR_REPORT_CHK_POOLS pool; a task that throws is logged and
        // adds nothing, so its templates are absent from the returned map.
        ctxList.forEach(ctx -> ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_REPORT_CHK_POOLS).execute(() -> {
            try {
                check(ctx);

                List<Long> tempIds = (List<Long>) ctx.getProperty("tempIds");

                if(CollectionUtils.isNotEmpty(tempIds)){
                    // After the check only enabled settings whose effect is TipAndNotReport or
                    // NoteAndReport count; their non-detail records for this context mark each
                    // linked template FAIL when the type is UNPASS, and every other template of
                    // the context gets SUCCESS.
                    List<Long> settings = getStatusSetting(ctx, CHKFormulaStatusEnum.enable.getIndex())
                            .stream()
                            .filter(set -> CHKCheckEffectEnum.TipAndNotReport.getIndex().equals(set.getString("chkeffecttype"))
                                    || CHKCheckEffectEnum.NoteAndReport.getIndex().equals(set.getString("chkeffecttype")))
                            .map(set -> set.getLong("id")).collect(Collectors.toList());
                    List<QFilter> comFilter = getComFilter(ctx);
                    comFilter.add(new QFilter("artcheck", "in", settings));
                    comFilter.add(new QFilter("isdetail", "=", "0"));

                    DynamicObject[] objs = BusinessDataServiceHelper.load("emr_artcheckrpt",
                            "id,resulttype,artcheck.multitemplate",
                            comFilter.toArray(new QFilter[0]));

                    Map<Long, CheckResultenum> repMap = new HashMap<>(16);
                    for(DynamicObject obj : objs){
                        DynamicObject artCheck = obj.getDynamicObject("artcheck");
                        DynamicObjectCollection multitemplates = artCheck.getDynamicObjectCollection("multitemplate");
                        for (DynamicObject object : multitemplates) {
                            DynamicObject tpl = object.getDynamicObject("fbasedataid");
                            if(tpl != null){
                                long id = tpl.getLong("id");
                                ChkResultTypeEnum type = ChkResultTypeEnum.getEnumByIndex(obj.getInt("resulttype"));
                                if (ChkResultTypeEnum.UNPASS.getIndex() == type.getIndex()) {
                                    repMap.put(id, CheckResultenum.FAIL);
                                }
                            }
                        }
                    }
                    for(Long tempId : tempIds){
                        CheckResultenum res = repMap.getOrDefault(tempId, CheckResultenum.SUCCESS);
                        results.put(Pair.onePair(ctx.getOrgId(), tempId), res);
                    }
                }

            } catch (Exception e) {
                LOG.error("chkCheck Error:" + e);
            }finally {
                // Counted down in finally so each task releases the latch exactly once, whatever
                // happened.
                countDownLatch.countDown();
            }

        }));

        try {
            // Waits at most one hour; on timeout or interruption the results finished so far are
            // returned, and interruption sets the thread's flag again.
            if(!countDownLatch.await(1, TimeUnit.HOURS)){
                LOG.info("BatchChkCheck timeout...");
            }
        } catch (InterruptedException e) {
            LOG.error("ChkCheckError--Interrupted!", e);
            Thread.currentThread().interrupt();
        }
        return results;
    }

    /**
     * 构建维度ID到选中字段的映射
     * 维度只对应一个字段时直接选中该字段，对应多个字段时选中与维度编码相同的字段
     *
     * @param bizModelDimMap 业务模型维度映射
     * @return 维度ID到选中字段的映射
     */
    public static Map<Long, String> buildDimId2SelectedField(Map<String, IBizModelDim> bizModelDimMap) {
        // 1. 维度ID -> 所有fieldNum
        Map<Long, List<String>> dimId2Fields = new HashMap<>(16);
        // Fields whose dimension has no bean are left out. A dimension with one field selects it;
        // with several, the field whose name equals the dimension number, else null. Account bound
        // to Account and Account2 selects Account; bound to AccIn and AccOut it selects null, so
        // getFormulaDetailMem records neither.
        bizModelDimMap.forEach((fieldNum, dim) -> {
            if (dim.getDimensionBean() != null) {
                dimId2Fields.computeIfAbsent(dim.getDimensionId(), id -> new ArrayList<>()).add(fieldNum);
            }
        });

        // 2. 选出字段
        Map<Long, String> dimId2SelectedField = new HashMap<>(dimId2Fields.size());
        dimId2Fields.forEach((dimId, fields) -> {
            if (fields.size() == 1) {
                dimId2SelectedField.put(dimId, fields.get(0));
            } else {
                String dimNumber = bizModelDimMap.get(fields.get(0)).getDimensionBean().getNumber();
                dimId2SelectedField.put(dimId, fields.stream().filter(f -> f.equals(dimNumber)).findFirst().orElse(null));
            }
        });

        return dimId2SelectedField;
    }
}
