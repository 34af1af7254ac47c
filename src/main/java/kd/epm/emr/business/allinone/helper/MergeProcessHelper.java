/*
 * Records and checks the progress of merge tasks, which are stored as emr_mergeprogressentity
 * rows. Before a task starts, checkOnProcessing finds rows that are still processing or
 * terminating for the same model, domain, subject dimension, scenario, year and period. It
 * rebuilds each of those rows' org graphs and reports a conflict when their org numbers overlap
 * with the current task. initMergeProgressInfo then saves a new processing row and seeds its
 * counter in ProgressCacheHelper, and initMergeProgressDetailInfo adds per-org detail rows linked
 * by that progress id.
 */
package kd.epm.emr.business.allinone.helper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.allinone.model.graph.ExecuteOrgNode;
import kd.epm.emr.business.allinone.model.graph.MergeOrgOrientGraph;
import kd.epm.emr.business.allinone.model.graph.MergeOrgOrientGraphTaskNode;
import kd.epm.emr.business.allinone.model.graph.ShareMergeOrgOrientGraphTaskNode;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.form.FormOpener;

import org.apache.commons.collections.CollectionUtils;

public class MergeProcessHelper {

    public static final Log log = LogFactory.getLog(MergeProcessHelper.class);

    /**
     * Returns one error per conflicting record, and an empty ResultBox when nothing overlaps. Each
     * running record's graph is rebuilt from its merge subject and stored scope with the current
     * context's org-structure filter, so whole sets of org numbers are compared, not just the two
     * subject orgs. Example: if the current graph covers A, B, C and a running task covers C, D,
     * the shared C makes the sets non-disjoint and an error naming that task's user and subject is
     * appended.
     */
    public static ResultBox checkOnProcessing(ExecuteContext _ctx, MergeOrgOrientGraph mergeOrgOrientGraph) {
        ResultBox result = ResultBox.of();
        DynamicObjectCollection executeRecords =
                findExecuteRecord(_ctx.getModelId(), _ctx.getBizDomainId(), _ctx.getSubjectDimId(),
                        _ctx.getSceneId(), _ctx.getFyId(), _ctx.getPeriodId());
        if (CollectionUtils.isNotEmpty(executeRecords)) {
            for (DynamicObject executeRecord : executeRecords) {
                MemberBean otherMergedOrgNode = EpbsMemberCacheHelper.get(_ctx.getModelId(), _ctx.getSubjectDimId())
                        .getMember(executeRecord.getLong("mergesubject.id"));
                MergeOrgOrientGraph otherMergeOrgOrientGraph = MergeOrgOrientGraph.buildMergeOrgOrientGraph(
                        new ExecuteOrgNode(null, otherMergedOrgNode), executeRecord.getInt("mergescope"),
                        _ctx.getFilterOrgStructParam());
                if (!Collections.disjoint(mergeOrgOrientGraph.getAllMergeOrgNumbers(),
                        otherMergeOrgOrientGraph.getAllMergeOrgNumbers())) {
                    result.append(
                            checkTipsUser(executeRecord.getString("userid.name"),
                                    executeRecord.getString("mergesubject.number"),
                                    executeRecord.getString("mergesubject.name"),
                                    MergeTaskTypeEnum.getByCode(executeRecord.getString("tasktype")),
                                    _ctx.getDispatcherTypeEnum()));
                }
            }
        }
        return result;
    }

    /**
     * Fills the five placeholders of one localized error, in order: running user's name, org
     * number, org name, running task type description and current task type description. A null
     * running type is rendered as an empty string, while curTaskType is dereferenced and so must
     * be non-null.
     */
    public static ResultBox checkTipsUser(String userName, String orgNumber, String orgName,
                                          MergeTaskTypeEnum runningTaskType, MergeTaskTypeEnum curTaskType) {
        ResultBox result = ResultBox.of();
        result.addError(String.format(ResManager
                        .loadKDString("%1$s正在执行“ %2$s: %3$s”组织的%4$s任务，与当前%5$s任务重叠无法执行。",
                                "MergeProcessHelper_1",
                                "epm-emr-business", new Object[0]), userName, orgNumber, orgName,
                runningTaskType == null ? "" : runningTaskType.getDescription(), curTaskType.getDescription()));

        return result;
    }

    /**
     * Updates every row in ids with one statement: the status is bound as a parameter, while the
     * Long ids are written straight into the IN list. Example: ids [7, 9] give "update
     * t_emr_mergeprogressentity set fstatus = ? where fid in (7,9)".
     */
    public static void updateStatus(final String status, final List<Long> ids) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append("t_emr_mergeprogressentity").append(" set ").append("fstatus").append(" = ?")
                .append(" where ").append("fid").append(" in (");
        for (final Long lr : ids) {
            sql.append(lr).append(',');
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        DB.update(AppDBRouteEnum.EMR.getDbRoute(), sql.toString(), new Object[] {status});

    }

    /**
     * Matches rows that could collide with a new task: the same model, domain, scenario, year,
     * period and subject dimension, status processing or terminating, and not deprecated. Rows
     * must also have begun no earlier than DateTimeUtils.getDayAround(now, -1), so older rows
     * still marked as running are left out.
     */
    private static DynamicObjectCollection findExecuteRecord(long modelId, long domainId, long entityDimId,
                                                             long scenarioId,
                                                             long yearId, long periodId) {
        final QFBuilder filter = new QFBuilder("model", "=", modelId);
        filter.and("bizdomain", "=", domainId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("status", "in",
                Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(), ProgressStatusEnum.TERMING.getCode()));
        filter.and("subjecttype", "=", entityDimId);
        filter.and("isdeprecated", "!=", "1");
        filter.and("begintime", ">=", DateTimeUtils.getDayAround(TimeServiceHelper.now(), -1));
        // The split literal joins into the field userid.id; these are the fields checkOnProcessing
        // reads.
        return queryProgress(
                "id,mergesubject.id,mergesubject.number,mergesubject.longnumber,mergesubject.name,useri"
                        + "d.id,"
                        + "userid.name,mergescope,tasktype", filter);
    }

    /**
     * Returns the subset of the given ids whose rows are still processing or terminating.
     */
    public static List<Long> getRunRecorderIds(List<Long> ids) {
        QFBuilder filter = new QFBuilder("id", "in", ids);
        filter.and("status", "in",
                Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(), ProgressStatusEnum.TERMING.getCode()));
        return queryProgress("id", filter).stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    public static DynamicObjectCollection queryProgress(String select, QFBuilder qf) {
        return QueryServiceHelper.query("emr_mergeprogressentity", select, qf.toArray());
    }

    /**
     * Saves the processing row for a new task and returns it. Its generated id keys both the cache
     * counter and the detail rows. The save happens before ProgressCacheHelper.initProcess, which
     * only seeds "0,0" when no entry exists yet.
     */
    public static DynamicObject initMergeProgressInfo(ExecuteContext _ctx, MergeTaskTypeEnum taskType,
                                                      IMergeCondition mergeCondition,
                                                      MergeOrgOrientGraph mergeOrgOrientGraph) {

        Date now = TimeServiceHelper.now();
        long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("emr_mergeprogressentity");
        obj.set("id", id);
        obj.set("userid", RequestContext.getOrCreate().getCurrUserId());
        obj.set("bizdomain", _ctx.getBizDomainId());
        obj.set("subjecttype", _ctx.getSubjectDimId());
        obj.set("mergesubject", _ctx.getOrgId());
        obj.set("status", ProgressStatusEnum.PROCESSING.getCode());
        obj.set("tasktype", taskType.getCode());
        obj.set("model", _ctx.getModelId());
        obj.set("scenario", _ctx.getSceneId());
        obj.set("year", _ctx.getFyId());
        obj.set("period", _ctx.getPeriodId());
        obj.set("begintime", now);
        // Only SMART tasks store a scope and org counts, and mergeCondition must then be a
        // MergeCondition or the cast fails. orgsubcount is all merge orgs minus last-level nodes:
        // 10 org numbers with 6 last nodes give 4.
        if (taskType == MergeTaskTypeEnum.SMART) {
            obj.set("mergescope", Integer.toString(((MergeCondition) mergeCondition).getMergeScope()));
            obj.set("orgleafcount", countExecuteOrg(mergeOrgOrientGraph));
            obj.set("orgsubcount",
                    mergeOrgOrientGraph.getAllMergeOrgNumbers().size() - mergeOrgOrientGraph.getLastNodeSet().size());
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        ProgressCacheHelper.initProcess(id);

        return obj;
    }

    // 统计末级节点下共享节点引用的组织总数
    private static int countExecuteOrg(MergeOrgOrientGraph mergeOrgOrientGraph) {
        // Example: one last node whose share nodes have ref arrays of length 3 and 2, plus another
        // whose share node has a null ref, gives 5, since null refs add nothing.
        int total = 0;
        for (MergeOrgOrientGraphTaskNode mergeOrgOrientGraphTaskNode : mergeOrgOrientGraph.getLastNodeSet()) {
            for (final Map.Entry<Long, ShareMergeOrgOrientGraphTaskNode> entry : mergeOrgOrientGraphTaskNode
                    .getRef().entrySet()) {
                ShareMergeOrgOrientGraphTaskNode v = entry.getValue();
                if (Objects.nonNull(v.getRef())) {
                    total += v.getRef().length;
                }
            }
        }
        return total;
    }

    /**
     * Any failure while setting or saving is swallowed, and a fresh, unsaved, empty detail object
     * is returned instead. Callers therefore always get a non-null object but cannot assume it was
     * persisted.
     */
    public static DynamicObject initMergeProgressDetailInfo(long progressId, long orgId) {
        DynamicObject detailProcess = BusinessDataServiceHelper.newDynamicObject("emr_mergedetaillog");
        try {
            detailProcess.set("process", progressId);
            detailProcess.set("status", ProgressStatusEnum.PROCESSING.getCode());
            detailProcess.set("detailsubject", orgId);
            detailProcess.set("begintime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {detailProcess});
        } catch (Throwable t) {
            detailProcess = BusinessDataServiceHelper.newDynamicObject("emr_mergedetaillog");
        }
        return detailProcess;
    }

    /**
     * Returns an empty string if either date is null. Milliseconds are cut from both dates and the
     * difference is absolute, so argument order does not matter. Example: 10:00:00.900 to
     * 11:02:05.100 becomes 3,725,000 ms, which splits into 1 hour, 2 minutes and 5 seconds. Zero
     * hours or minutes are omitted, but seconds are always appended, so a gap under one second
     * yields only the 0-second text.
     */
    public static String dealCostTime(Date beginTime, Date endTime) {
        String costTimeStr = "";
        if (null != beginTime && null != endTime) {

            // 去掉毫秒字段
            beginTime = removeMilliseconds(beginTime);
            endTime = removeMilliseconds(endTime);
            // 计算时间差（毫秒）
            long timeDifferenceMillis = Math.abs(endTime.getTime() - beginTime.getTime());
            // 转换为小时和分钟
            long hour = TimeUnit.MILLISECONDS.toHours(timeDifferenceMillis);
            // Each unit taken is subtracted before the next conversion, so minutes and seconds
            // hold only the remainder.
            timeDifferenceMillis -= TimeUnit.HOURS.toMillis(hour);
            long min = TimeUnit.MILLISECONDS.toMinutes(timeDifferenceMillis);
            timeDifferenceMillis -= TimeUnit.MINUTES.toMillis(min);
            long second = TimeUnit.MILLISECONDS.toSeconds(timeDifferenceMillis);
            if (hour > 0) {
                costTimeStr += String.format(ResManager.loadKDString("%s 小时", "MergeProcessHelper_2",
                        "epm-emr-business", new Object[0]), hour);
            }
            if (min > 0) {
                costTimeStr += String.format(ResManager.loadKDString("%s 分钟", "MergeProcessHelper_3",
                        "epm-emr-business", new Object[0]), min);
            }
            costTimeStr +=
                    String.format(ResManager.loadKDString("%s 秒", "MergeProcessHelper_4", "epm-emr-business",
                            new Object[0]), second);

            return costTimeStr;
        }
        return costTimeStr;
    }

    /**
     * Null passes straight through; only the millisecond field of the default Calendar is changed.
     */
    public static Date removeMilliseconds(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Any error is logged and turned into null, so callers must handle a null result.
     */
    public static DynamicObject queryMergeProgressInfo(long progressId) {
        try {
            return BusinessDataServiceHelper.loadSingle(progressId, "emr_mergeprogressentity");
        } catch (final Throwable e) {
            log.error("queryMergeProgressInfo error", e);
            return null;
        }
    }

    /**
     * Shows the standard list of detail-log rows for one progress id. Modal windows are sized 55%
     * by 70%. A main-window new tab uses the right-side style with the current view's app id. Any
     * other show type gets only the show type itself.
     */
    public static void showDetailProcessLogView(IFormView view, Long processId, ShowType showType) {
        // 展示详细记录
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("emr_mergedetaillog");
        formShowParameter.setFormId("bos_list");
        formShowParameter.getListFilterParameter()
                .setFilter(new QFilter("process", "=", processId));
        formShowParameter.getOpenStyle().setShowType(showType);
        if (showType == ShowType.Modal) {
            FormOpener.buildInlineStyleCss(formShowParameter, "55%", "70%");
        } else if (ShowType.MainNewTabPage == showType) {
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, view,
                    view.getFormShowParameter().getAppId());
        }
        view.showForm(formShowParameter);
    }

    /**
     * Opens the form as a right-side new main tab and passes the record key, entity and field as
     * custom parameters pk, entity and fieldKey for that form to read.
     */
    public static void showErrorMessageView(IFormView view, String caption, String entity, String fieldName,
                                                      Long pkId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("emr_showbizruleloginfo");
        param.setCaption(caption);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, view, view.getFormShowParameter().getAppId());
        param.setCustomParam("pk", pkId);
        param.setCustomParam("entity", entity);
        param.setCustomParam("fieldKey", fieldName);
        view.showForm(param);
    }

}
