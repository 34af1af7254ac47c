/*
 * Reads, writes and deletes the lock records of the emr_datalock_set form for the scope in a
 * DataLockDto, and logs each lock and unlock. lock works inside a transaction: it first calls
 * unLock on the same scope, then for common locks reads the locks that remain so it can skip them,
 * and saves one record for each year, period and source org in batches of 1000. getLockData turns
 * the stored records into a DataLockResult and adds each org's shared members, so that shares also
 * test as locked.
 */
package kd.epm.emr.business.datalock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.TXUtils;

import org.jetbrains.annotations.NotNull;

public class DataLockServiceHelper {
    private final static String FORM_ID = "emr_datalock_set";

    /**
     * Lock type values, stored in the locktype field as strings.
     */
    public final static int MERGE_LOCK = 3;
    public final static int COMMON_LOCK = 1;


    /**
     * The org filter is added only when srcOrgMap has entries, so a request with no orgs covers
     * every entity in the given years and periods.
     */
    private static QFilter getQFilter(DataLockDto param) {
        QFilter qFilter = new QFilter("bizmodel", QCP.equals, param.getBizModelId());
        qFilter.and("year", QCP.in, param.getFyIds());
        qFilter.and("period", QCP.in, param.getPeriodIds());
        if (!param.getSrcOrgMap().isEmpty()) {
            qFilter.and("entity", QCP.in, param.getSrcOrgMap().keySet());
        }
        return qFilter;
    }

    /**
     * The member comes from srcOrgMap when present, otherwise from the cache of the record's
     * entity dimension. For example, a locked entity 10 with shares 11 and 12 makes check return
     * true for 10, 11 and 12.
     */
    public static DataLockResult getLockData(@NotNull DataLockDto param) {
        DynamicObjectCollection query = getLockData(param, "year,period,entity,entitydim");
        Map<Long, Map<Long, Collection<Long>>> fyPeriodOrgMap = new HashMap<>(query.size() + 1);
        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, MemberBean> srcOrgMap = param.getSrcOrgMap();
            for (DynamicObject dy : query) {
                long orgId = dy.getLong("entity");
                Collection<Long> orgSet = fyPeriodOrgMap.computeIfAbsent(dy.getLong("year"), y -> new HashMap<>(16))
                        .computeIfAbsent(dy.getLong("period"), p -> new HashSet<>(16));
                orgSet.add(orgId);
                MemberBean memberBean = srcOrgMap.get(orgId);
                if (memberBean == null) {
                    memberBean = EpbsMemberCacheHelper.get(param.getModelId(), dy.getLong("entitydim")).getMember(orgId);
                }
                if (memberBean != null) {
                    for (MemberBean shareMember : memberBean.getShareMembers()) {
                        orgSet.add(shareMember.getId());
                    }
                }
            }
        }

        return new DataLockResult(fyPeriodOrgMap);
    }

    /**
     * An incomplete scope returns an empty collection without running a query. Merge requests read
     * only type 3 locks, while common requests read locks of every type.
     */
    public static DynamicObjectCollection getLockData(@NotNull DataLockDto param, String fields) {
        if (validateNull(param)) {
            return new DynamicObjectCollection();
        }

        QFilter qFilter = getQFilter(param);
        if (param.isMerge()) {
            qFilter.and("locktype", QCP.equals, MERGE_LOCK + "");
        }
        return QueryServiceHelper.query(FORM_ID, fields, qFilter.toArray());

    }

    public static DynamicObjectCollection queryDataLock(@NotNull QFilter qFilter) {
        return QueryServiceHelper.query(FORM_ID, "year,period,entity,entitydim", qFilter.toArray());
    }
    /**
     * Groups raw records as year, then period, then entity dimension, then entity ids, with no
     * share expansion and only the caller's filter applied.
     */
    public static Map<Long, Map<Long, Map<Long, Set<Long>>>> getLockData(QFilter qFilter){
        DynamicObjectCollection dys = queryDataLock(qFilter);

        Map<Long, Map<Long, Map<Long, Set<Long>>>> dataLocks = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            dataLocks.computeIfAbsent(dy.getLong("year"), k -> new HashMap<>(16)).
                    computeIfAbsent(dy.getLong("period"), k -> new HashMap<>(16))
                    .computeIfAbsent(dy.getLong("entitydim"), k -> new HashSet<>(16))
                    .add(dy.getLong("entity"));
        }
        return dataLocks;
    }

    public static void lock(@NotNull DataLockDto param) {
        // Nothing is written when the scope is incomplete or no org resolved to a member.
        if (validateNull(param) || MapUtils.isEmpty(param.getSrcOrgMap())) {
            return;
        }
        // Used only to size the batch list. For example, 2 years, 12 periods and 50 orgs give
        // 1200, so the list starts with capacity 1001.
        int rows = param.getFyIds().size() * param.getPeriodIds().size() * param.getSrcOrgMap().size();
        TXUtils.required(tx -> {
            // Clearing the scope first stops repeated calls from duplicating records. A common
            // lock removes only type 1 records, so any merge locks survive and are picked up by
            // getLockData below.
            unLock(param);
            DataLockResult lockData;
            if (!param.isMerge()){
                lockData = getLockData(param);
            }else{
                // Merge locks skip the existing-lock check because unLock has already deleted
                // records of every type in the scope.
                lockData = new DataLockResult(Collections.emptyMap());
            }

            String status = param.isMerge() ? MERGE_LOCK+ "" : COMMON_LOCK + "";
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(FORM_ID);
            List<DynamicObject> list = new ArrayList<>(rows > 1000 ? 1001 : rows);
            for (Long fyId : param.getFyIds()) {
                for (Long periodId : param.getPeriodIds()) {
                    param.getSrcOrgMap().forEach((orgId, memberBean) -> {
                        // A combination that is already locked, including one reached through
                        // share expansion, gets no new record.
                        if (lockData.check(fyId, periodId, orgId)) {
                            return;
                        }
                        DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                        dynamicObject.set("model", param.getModelId());
                        dynamicObject.set("bizmodel", param.getBizModelId());
                        dynamicObject.set("entitydim", memberBean.getDimensionId());
                        dynamicObject.set("year", fyId);
                        dynamicObject.set("period", periodId);
                        dynamicObject.set("entity", orgId);
                        dynamicObject.set("locktype", status);
                        list.add(dynamicObject);
                        // Saves each full batch of 1000; the final save below writes whatever
                        // remains, which may be nothing.
                        if (list.size() == 1000) {
                            SaveServiceHelper.save(dataEntityType, list.toArray());
                            list.clear();
                        }
                    });

                }
            }
            SaveServiceHelper.save(dataEntityType, list.toArray());

        });
        // The unLock call inside the transaction writes its own UNLOCK log entry before this LOCK
        // entry.
        writeLog(param, OperationTypeEnum.LOCK);
    }

    public static void unLock(@NotNull DataLockDto param) {
        if (validateNull(param)) {
            return;
        }
        QFilter qFilter = getQFilter(param);
        // A common unlock removes only type 1 records, while a merge unlock removes every type in
        // the scope.
        if (!param.isMerge()) {
            qFilter.and("locktype", QCP.equals, COMMON_LOCK + "");
        }
        DeleteServiceHelper.delete(FORM_ID, qFilter.toArray());
        writeLog(param, OperationTypeEnum.UNLOCK);
    }

    /**
     * The scope is incomplete when the years or periods are empty, or when orgs were added but
     * none resolved to a member. If no orgs were added at all, the scope is still valid and covers
     * every entity. A null dto throws NullPointerException.
     */
    private static boolean validateNull(DataLockDto dto) {
        Objects.requireNonNull(dto);
        return CollectionUtils.isEmpty(dto.getFyIds()) ||
                CollectionUtils.isEmpty(dto.getPeriodIds()) ||
                (MapUtils.isEmpty(dto.getSrcOrgMap()) && !dto.getDim2OrgIds().isEmpty());
    }

    private static void writeLog(DataLockDto dto, OperationTypeEnum operationType) {
        // The product decides how much detail goes into the log. From 1 to 99 it lists year and
        // period members and org numbers grouped by entity dimension; otherwise it records only
        // "too many data". For example, 1 year, 3 periods and 40 orgs give 120.
        int rows = dto.getFyIds().size() * dto.getPeriodIds().size() * dto.getSrcOrgMap().size();
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(dto.getModelId());
        BizModelDomainBean domain = epbsModelCache.getBizModelDomainById(dto.getBizModelId());
        String keyword = domain.getNumber() + "&from_" + (dto.isMerge() ? "merge" : "lockset");
        StringJoiner sj = new StringJoiner(";");
        if (rows < 100 && rows > 0) {
            for (Long dimId : domain.getDimensions()) {
                DimensionBean dim = epbsModelCache.getDimensionById(dimId);
                if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Year) {
                    sj.add(getMemString(dto.getModelId(), dim, dto.getFyIds()));
                } else if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Period) {
                    sj.add(getMemString(dto.getModelId(), dim, dto.getPeriodIds()));

                }
            }
            Map<Long, StringJoiner> map = new HashMap<>(16);
            dto.getSrcOrgMap().values()
                    .forEach(e -> map.computeIfAbsent(e.getDimensionId(), k -> new StringJoiner(",", "[", "]")).add(e.getNumber()));
            map.forEach((k, v) -> sj.add(epbsModelCache.getDimensionById(k).getNumber() + ":" + v.toString()));
        } else {
            sj.add("too many data");
        }
        MultiLangEnumBridge bridge = new MultiLangEnumBridge("操作成功内容：%s",
                "DataLockServiceHelper_1", "epm-emr-business", new Object[]{sj.toString()});

        OperationLogUtil.writeLog(AppTypeEnum.EMR.getAppNum(), FORM_ID, operationType, bridge, keyword);
    }

    /**
     * Formats the members as number:[m1,m2] and drops any ids the member cache does not know.
     */
    private static String getMemString(long modelId, DimensionBean dim, Collection<Long> memIds) {
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dim.getId());
        return dim.getNumber() + ":" + ( memIds.stream()
                .map(fyId -> {
                    MemberBean member = epbsMemberCache.getMember(fyId);
                    if (member != null) {
                        return member.getNumber();
                    }
                    return null;
                })
                .filter(e -> e != null)
                .collect(Collectors.joining(",", "[", "]")));

    }

}
