/*
 * Runs articulation checks scoped to reported figures. A single shared instance supplies the
 * report-specific filters, deletions and formula loading that the inherited check flow calls.
 * Report ids come from the context property "reportIds". Formula ids are resolved from those
 * reports through ArticulationCheckServiceHelper, so both deletion steps and the formula load work
 * on the same formula set. Results live in the emr_artcheckrpt entity, where detail rows are
 * marked by isdetail.
 */
package kd.epm.emr.business.rules.articulationcheck.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 勾稽检查-上报数（作用于所有上报数）
 * @see AbstractArticulationCheckService
 */
public class ArticulationCheckReportService extends AbstractArticulationCheckService {

    /**
     * Holds no per-call state, so one instance is shared by all callers through getInstance.
     */
    private static final ArticulationCheckReportService CHK_CHECK_CHECK_UP_REPORT_SERVICE = new ArticulationCheckReportService();

    public static ArticulationCheckReportService getInstance() {
        return CHK_CHECK_CHECK_UP_REPORT_SERVICE;
    }

    @Override
    public CheckResultenum check(CalculateService service) {
        return super.check(service);
    }

    @Override
    protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>();
        // Picks up earlier results only for the reports in this run and drops those still marked
        // unchecked, so only rows that carry a real outcome feed the old-result map.
        fl.add(new QFilter("id", "in", ctx.getProperty("reportIds")));
        fl.add(new QFilter("resulttype", "!=", String.valueOf(ChkResultTypeEnum.UNCHECK.getIndex())));
        return fl;
    }

    @Override
    protected void deleteLastCheckReports(ICalContext ctx) {
        QFBuilder fl = getCommonFilter(ctx);
        // Only detail rows of formulas tied to the reports in this run are removed, and summary
        // rows are left for deleteInvalidReports. The ids go into a set, so a repeated formula id
        // gives one filter value.
        List<Long> ids = ArticulationCheckServiceHelper.getFormulaIdByReportId(ctx);
        fl.add(new QFilter("artcheck", "in", new HashSet<>(ids)));
        fl.add(new QFilter("isdetail", "=", "1"));

        DeleteServiceHelper.delete("emr_artcheckrpt", fl.toArray());
    }

    @Override
    protected void deleteInvalidReports(ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck,
                                        Map<Long, ChkResultTypeEnum> unDetailMap) {
        QFBuilder fl = getCommonFilter(ctx);
        fl.add("id", "in", ctx.getProperty("reportIds"));
        // Rows whose formula still has a non-detail outcome are kept, and so are rows that appear
        // among the old re-checked reports. When new results exist, the delete is narrowed to
        // their formulas. E.g. new {1,2,3}, old {2} and undetail {3} delete only rows for formula
        // 1. An empty new-result list adds no narrowing, so every remaining row for the reports
        // falls under the delete.
        if (!unDetailMap.isEmpty()) {
            fl.add(new QFilter("artcheck", "not in", unDetailMap.keySet()));
        }
        if (!oldReportAfterCheck.isEmpty()) {
            fl.add(new QFilter("artcheck", "not in", oldReportAfterCheck.stream().map(rep -> rep.getLong("artcheck")).collect(Collectors.toSet())));
        }
        Set<Long> exists = newReportAfterCheck.stream().map(rep -> rep.getLong("artcheck")).collect(Collectors.toSet());
        if (!exists.isEmpty()) {
            fl.add(new QFilter("artcheck", "in", exists));
        }
        DeleteServiceHelper.delete("emr_artcheckrpt", fl.toArray());
    }

    @Override
    protected List<ChkFormulaModel> getAllFormulaModel(ICalContext ctx) {
        List<Long> formulaIds = ArticulationCheckServiceHelper.getFormulaIdByReportId(ctx);
        DynamicObject[] docs = BusinessDataServiceHelper.loadFromCache(formulaIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("emr_artcheck").getDynamicObjectType()).values().toArray(new DynamicObject[0]);
        List<ChkFormulaModel> chkModelList = new ArrayList<>(docs.length);

        // 公式模型的赋值有很多连接查询缓存的操作，较为耗时，先整体赋值
        List<DynamicObject> formulaList = Lists.newArrayList(docs);
        // Member data for all formulas is fetched in one batch and shared by every model, so each
        // loadDynaObj2Model call reads from this map instead of querying per formula.
        Map<String, Map<Long, DynamicObject>> memberMap = ArticulationCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(formulaList);
        for (DynamicObject formula : docs) {
            ChkFormulaModel chkFormulaModel = new ChkFormulaModel();
            chkFormulaModel.loadDynaObj2Model(formula, memberMap);
            chkModelList.add(chkFormulaModel);
        }

        return chkModelList;
    }
}
