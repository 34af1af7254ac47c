/*
 * Answers business-status queries. For each query info, queryBizStatus gets status accessors from
 * BizStatusAccessFactory, quick-checks them, walks every cross-dimension combination twice (first
 * beforeCheckSingle, then checkSingle), and collects each accessor's matched keys into an
 * MDResultMap stored under the info's unique key. Accessor list order matters: the first accessor
 * to claim a combination stops the rest, and checkStatus cuts off accessors ranked after a stop
 * code. Accessors are removed once their results are read. Two other entry points return the first
 * accessor's status for a whole table or for one member combination.
 */
package kd.epm.emr.business.bizstatus.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.bizstatus.access.IBizStatusAccess;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.OtherInfo;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.report.result.MDResultMap;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 业务状态服务类
 */
public class BizStatusService {

    /**
     * Each startWatch opens a timing span that the next info call reports.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, BizStatusService.class);

    
    /**
     * 批量查询业务状态
     * @param context
     * @return
     */
    public static Map<String, Map<String, StatusResult>> queryBizStatus(EmrBizStatusContext context) {

        // Empty when there are no query infos; an info that is skipped below gets no entry.
        Map<String, Map<String, StatusResult>> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(context.getQueryInfos())) {
            //所有页面维度
            Map<String, SimpleDimMember> commonPageMap = context.getCommonDimMemMap();
            //循环查询信息
            context.getQueryInfos().forEach(info -> {

                Map<String, SimpleDimMember> areaCommonPageDimsDims = filterAreaCommonPageDims(commonPageMap, info);


                //业务状态访问器
                List<IBizStatusAccess> accessList = BizStatusAccessFactory.getAccessService(context, info);

                //设置是否有接续状态
                accessList.forEach(access -> {
                    log.startWatch();
                    if (!checkStatus(info,access)) {
                        access.quickCheck();
                    }
                    log.info(String.format("status quickCheck -->%s", access.getClass().getName()));
                });
                log.startWatch();
                // Cross dimensions are declared but there are none to iterate. The return only
                // exits this lambda, so this info is skipped and gets no entry.
                if (CollectionUtils.isNotEmpty(info.getCrossDimensions())&&!info.hasCrossDims()){
                	return;
                }
                //跨行组合循环1
                info.iterateCrossDims(areaCommonPageDimsDims, comb -> {
                    for (IBizStatusAccess access : accessList) {
                        // Stops at the first accessor ranked after the stop code; the remaining
                        // accessors get no beforeCheckSingle call for this combination.
                        if (checkStatus(info,access)) {
                            break;
                        }
                        access.beforeCheckSingle(comb);
                    }
                });
                log.info("access status beforeCheckSingle -->spantime");

                log.startWatch();
                // Runs only after every beforeCheckSingle call has finished. The first accessor
                // whose checkSingle returns true claims the combination.
                info.iterateCrossDims(areaCommonPageDimsDims, comb -> {
                    for (IBizStatusAccess access : accessList) {
                        if (access.checkSingle(comb)) {
                            break;
                        }
                    }
                });
                log.info("access status checkSingle -->spantime");

                log.startWatch();
                MDResultMap<StatusResult> mdResultMap = new MDResultMap<>(info.getAreaContext(), info.getCrossDimensions(), true);

                //拿到匹配信息结果设置
                accessList.forEach(access -> {
                    access.getMatchKey().forEach(tuple -> {
                        String key = tuple.k;
                        StatusResult result = access.getStatusResult(key, tuple.v, true);
                        mdResultMap.put(key, result);
                    });
                });
                resultMap.put(info.getUniqueKey(), mdResultMap);

                log.info("access status StatusResult -->spantime");

                log.infoEnd(info.getUniqueKey());

                //查询数据完成之后，访问器则不使用
                accessList.forEach(IBizStatusAccess::remove);
            });
        }
        return resultMap;

    }

    /**
     * 过滤掉区域中单页签
     * @param commonPageMap
     * @param info
     */
    public static Map<String, SimpleDimMember> filterAreaCommonPageDims(Map<String, SimpleDimMember> commonPageMap, QueryParmInfo info) {
        // Without a unique key, the caller's map itself is returned, not a copy.
        if (StringUtils.isEmpty(info.getUniqueKey())) {
            return commonPageMap;
        } else {
            // Keeps a page dimension only if the area lists it and it is not a cross dimension.
            // For example, page {Entity, Account}, area {Entity, Account} and cross {Account} give
            // {Entity}.
            Map<String, SimpleDimMember> areaDims = new HashMap<>(16);//区域单页签维度
            Set<String> areaCommPageDims = info.getAreaCommPageDims();
            commonPageMap.forEach((k, v) -> {
                if (areaCommPageDims.contains(k) && !info.getCrossDimensions().contains(k)) {
                    areaDims.put(k, v);
                }
            });
            return areaDims;
        }
    }

    /**
     * True when the query has stopped and the accessor's code comes later in the query-type list
     * than the stop code. For example, types [1,2,3], stop 2 and code 3 give 2 > 1, so true.
     * indexOf returns -1 for an absent code, so an absent accessor code gives false and an absent
     * stop code makes every listed code true.
     */
    private static boolean checkStatus(OtherInfo otherInfo, IBizStatusAccess access) {
		return (otherInfo != null && otherInfo.isStop() && otherInfo.getBizStatusQueryTypes().indexOf(access.getStatusCode()) > otherInfo.getBizStatusQueryTypes().indexOf(otherInfo.getStopBizCode()));
	}
    /**
     * 查询整表范围的状态，返回首个有状态的结果
     * @param context
     * @param queryParmInfo
     * @param codes
     * @return
     */
    public static StatusResult queryBizStatusForTable(EmrBizStatusContext context, QueryParmInfo queryParmInfo, List<Integer> codes) {
        //业务状态访问器
        List<IBizStatusAccess> accessList =
                BizStatusAccessFactory.getBizStatusAccess(context, queryParmInfo, codes);
        StatusResult result = null;
        for (IBizStatusAccess access : accessList) {
            // The quick check runs before the whole-table result is read under key "all". The
            // first non-null result wins; otherwise the method returns null.
            access.quickCheck();
            result = access.getStatusResult("all", null, false);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * 查询跨维与指定维度组合的状态，返回首个有状态的结果
     * @param context
     * @param dimMemberMap
     * @param codes
     * @return
     */
    public static StatusResult queryBizStatusForCrossMem(EmrBizStatusContext context, Map<String, SimpleDimMember> dimMemberMap, List<Integer> codes) {
        //业务状态访问器
        List<IBizStatusAccess> accessList =
                BizStatusAccessFactory.getBizStatusAccess(context, null, codes);
        // No query info is passed to the factory. The first accessor that accepts the member map
        // supplies the result, which may itself be null; later accessors are not tried.
        StatusResult result = null;
        for (IBizStatusAccess access : accessList) {
            if (access.checkSingle(dimMemberMap)) {
                result = access.getStatusResult("all", null, false);
                break;
            }
        }
        return result;
    }

}
