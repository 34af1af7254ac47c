/*
 * Re-checks the check formulas tied to specific reports, whose ids are read from the context
 * property "reportIds". Before calculation it deletes those formulas' detail reports in the
 * current scope. It compares nothing against old results, because getOldresultmap returns an empty
 * map. Afterwards it deletes summary rows in scope except for check ids that now have a detail
 * result; those rows get the worst result and cleared note and force-pass fields.
 */
package kd.epm.emr.business.rules.articulationcheck.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * description:报告复核 服务
 *
 */
public class ArticulationCheckReportRecheckService extends AbstractArticulationCheckService {

    private static final ArticulationCheckReportRecheckService CHK_CHECK_CHECK_UP_REPORT_SERVICE = new ArticulationCheckReportRecheckService();

    public static ArticulationCheckReportRecheckService getInstance() {
        return CHK_CHECK_CHECK_UP_REPORT_SERVICE;
    }

    /**
     * Deletes the detail reports for the formulas linked to the reports being rechecked; the
     * HashSet removes duplicate formula ids from the filter.
     */
    @Override
    protected void deleteLastCheckReports(ICalContext ctx){

        QFBuilder fl = getCommonFilter(ctx);
        List<Long> ids = ArticulationCheckServiceHelper.getFormulaIdByReportId(ctx);
        fl.add(new QFilter("artcheck", "in", new HashSet<>(ids)));
        fl.add(new QFilter("isdetail", "=", "1"));
        // 根据检测条件删除检查报告单据
        DeleteServiceHelper.delete("emr_artcheckrpt", fl.toArray());
    }

    /**
     * With an empty map, checkIfChkSettingSame records no entries for this service.
     */
    @Override
    protected Map<String, List<DynamicObject>> getOldresultmap(ICalContext ctx) {
        return Collections.emptyMap();
    }

    /**
     * Loads the formula objects from cache by id and fetches member data once for the whole batch.
     * It then builds one model per loaded object, in the order the cache map returns them.
     */
    @Override
    protected List<ChkFormulaModel> getAllFormulaModel(ICalContext ctx) {
        List<Long> formulaIds = ArticulationCheckServiceHelper.getFormulaIdByReportId(ctx);
        DynamicObject[] docs = (DynamicObject[])BusinessDataServiceHelper.loadFromCache(formulaIds.toArray(), BusinessDataServiceHelper.newDynamicObject("emr_artcheck").getDynamicObjectType()).values().toArray(new DynamicObject[0]);
        List<ChkFormulaModel> chkModelList = new ArrayList<>(docs.length);
        List<DynamicObject> formulaList = Lists.newArrayList(docs);
        Map<String, Map<Long, DynamicObject>> memberMap = ArticulationCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(formulaList);
        for (DynamicObject formula : docs) {
            ChkFormulaModel chkFormulaModel = new ChkFormulaModel();
            chkFormulaModel.loadDynaObj2Model(formula, memberMap);
            chkModelList.add(chkFormulaModel);
        }
        return chkModelList;
    }

    @Override
    public CheckResultenum check(CalculateService service) {
        return super.check(service);
    }

    /**
     * Selects old results by the report ids stored on the context.
     */
    @Override
    protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>();
        fl.add(new QFilter("id","in",ctx.getProperty("reportIds")));
        return fl;
    }

    /**
     * Deletes summary rows in scope for the linked formulas, keeping those whose check id has a
     * detail result now, since they are updated later. If no formula ids are found, the artcheck
     * restriction is dropped. Then every summary row in scope is deleted, except the ones excluded
     * by the map.
     */
    @Override
    protected  void deleteInvalidReports(ICalContext ctx, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck, Map<Long, ChkResultTypeEnum> unDetailMap) {
        QFBuilder fl = getCommonFilter(ctx);
        List<Long> formulaIds = ArticulationCheckServiceHelper.getFormulaIdByReportId(ctx);
        if(!formulaIds.isEmpty()){
            fl.add(new QFilter("artcheck", "in", formulaIds));
        }
        if(!unDetailMap.isEmpty()){
            fl.add(new QFilter("artcheck", "not in", unDetailMap.keySet()));
        }
        fl.add(new QFilter("isdetail", "=", "0"));
        // 根据检测条件删除检查报告单据
        DeleteServiceHelper.delete("emr_artcheckrpt", fl.toArray());
    }

    /**
     * Unlike the base version, this also clears the note, force passer and force-pass time. It
     * leaves the left and right results and the expression as they were.
     */
    @Override
    protected void updateUnDetailReportStatus(List<DynamicObject> newReportAfterCheck, ICalContext ctx, Map<Long, ChkResultTypeEnum> unDetailMap) {
        // 更新主表信息
        if(!unDetailMap.isEmpty()){
            QFBuilder fl = getCommonFilter(ctx);
            fl.add(new QFilter("artcheck", "in", unDetailMap.keySet()));
            fl.add(new QFilter("isdetail", "=","0"));
            // 根据检测条件获取检查报告单据
            DynamicObject[] loads = BusinessDataServiceHelper.load("emr_artcheckrpt", "artcheck.id,resulttype,modifier,modifytime,note,forcedpasser,forcedpasstime", fl.toArray());
            for (DynamicObject load : loads) {
                long checkId = load.getLong("artcheck.id");
                load.set("resulttype", unDetailMap.get(checkId).getIndex());
                load.set("modifier", RequestContext.get().getUserId());
                load.set("modifytime", TimeServiceHelper.now());
                load.set("note", "");
                load.set("forcedpasser", null);
                load.set("forcedpasstime", null);
            }
            SaveServiceHelper.save(loads);
        }
    }

}
