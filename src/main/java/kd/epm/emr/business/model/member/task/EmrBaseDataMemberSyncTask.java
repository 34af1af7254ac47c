/*
 * Runs as a scheduled job that syncs base-data members into the dimensions that are linked to base
 * data, meaning `emr_dimension` rows whose `basedataid` is not 0. It loads those dimensions
 * ordered by model, then loads their default non-group structure views in one query and maps each
 * dimension id to a view id. For each dimension it hands the model cache, the dimension row and
 * the view id to `EmrBaseDataMemberService`. A failure on one dimension is logged and does not
 * stop the others.
 */
package kd.epm.emr.business.model.member.task;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.spi.EmrBaseDataMemberService;
import kd.epm.epbs.business.model.member.BaseDataMemberService;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.job.JobResult;

public class EmrBaseDataMemberSyncTask extends AbstractEpbsTask {

    /**
     * The logger is obtained under the `BaseDataMemberService` class rather than this task, so its
     * entries are grouped under that class.
     */
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(BaseDataMemberService.class);

    @Override
    protected JobResult executeJob(RequestContext rc, Map<String, Object> map) throws KDException {
        DynamicObjectCollection dimDys = QueryServiceHelper.query("emr_dimension", "id,model,basedataid",
                new QFilter("basedataid", "<>", 0).toArray(), "model");

        Set<Long> dimIds = dimDys.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

        // 默认树形viewid
        QFilter viewFilter = new QFilter("dimension", "in", dimIds)
                .and("isdefault", QCP.equals, true)
                .and("isgroup", QCP.equals, false);
        DynamicObjectCollection viewDys = QueryServiceHelper.query("emr_struct_view", "id,dimension", viewFilter.toArray());
        // When a dimension has more than one matching view, the merge function keeps the first one
        // returned. Without it, `toMap` would throw on the duplicate key.
        Map<Long, Long> dimId2ViewIdMap = viewDys.stream().collect(Collectors.toMap(o -> o.getLong("dimension"), o -> o.getLong("id"), (o1, o2) -> o1));

        EmrBaseDataMemberService baseDataMemberService = new EmrBaseDataMemberService();
        for (DynamicObject dimDy : dimDys) {
            try {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(dimDy.getLong("model"));
                Long viewId = dimId2ViewIdMap.get(dimDy.getLong("id"));
                // A dimension with no default non-group view is skipped silently, without any sync
                // or log entry.
                if (viewId != null) {
                    baseDataMemberService.syncBaseDataMember(modelCache, dimDy, viewId);
                }
            } catch (Exception e) {
                // Catching per dimension isolates failures, including a failing model cache
                // lookup, so one bad model cannot abort the whole run.
                log.error(e);
            }
        }
        // The job reports "200" even when some dimensions failed; those failures show up only in
        // the log.
        return new JobResult("200");
    }

}
