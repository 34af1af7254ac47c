/*
 * Clears the data of one business model for the member scopes in a CleanDataContext, after
 * checking the scopes, the user's dimension permissions and data locks. Each requested field is
 * resolved into a map of member id to member number, and messages collect in errorInfo as they are
 * found. clearModelData then turns those maps into filters and passes them to
 * OLapDataClearHelper.clearData. When locked data exists and the context allows clearing around
 * locks, deletion is split by year and period so that locked members are left out. errorInfo is
 * filled but never cleared, so messages from earlier calls on the same instance stay in it.
 */
package kd.epm.emr.business.olap.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.dataperm.EmrRefModelPermHandler;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.data.service.RelationalModelPermService;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 不支持度量字段引用字段清理
 */
public class DataClearService {

    /**
     * Keyed by field or dimension number, so a later message for the same number replaces an
     * earlier one; the values joined with CRLF become the failure text, and the whole map is also
     * returned with a successful result.
     */
    private Map<String, String> errorInfo = new HashMap<>(16);

    /**
     * Supplies the model and business model ids, both scope maps, the extra QFilter and the
     * cleanUnlock flag that every step below reads.
     */
    private CleanDataContext _ctx;

    public DataClearService(CleanDataContext ctx) {
        _ctx = ctx;
    }

    /**
     * Expands member scopes into id-to-number pairs; a null or empty scope list returns null,
     * which callers read as no restriction on this dimension.
     */
    protected Map<Long, String> resovleDimMembers(IBizModelDim bizModelDim, List<MemberScope> memScopes) {
        Objects.requireNonNull(bizModelDim);
        if (CollectionUtils.isNotEmpty(memScopes)) {
            Map<Long, String> map = new HashMap<>(16);
            for (MemberScope memScope : memScopes) {
                // Member scopes are found by number and expanded by their RangeEnum scope; other
                // scopes are looked up by the scope's id in the property cache.
                if (memScope.isMember()) {
                    MemberBean member = bizModelDim.getMember(memScope.getNumber());
                    if (member != null) {
                        // A shared member is stored under the id of the member it refers to, so a
                        // shared copy and its base member end up as one entry.
                        RangeEnum.getRangeByVal(memScope.getScope()).getIter().get(member, item -> {
                            if (item.isShare()) {
                                map.put(item.getRefMemberId(), item.getNumber());
                            } else {
                                map.put(item.getId(), item.getNumber());
                            }
                        });
                    }
                } else {
                    // The lookup runs once per view of the field, and members from every view are
                    // merged into the same map.
                    EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(_ctx.getModelId(), bizModelDim.getDimensionId());
                    for (Long viewId : bizModelDim.getViewIds()) {
                        List<MemberBean> members = epbsPropCache.getMembers(memScope.getId(), viewId);
                        for (MemberBean member : members) {
                            if (member.isShare()) {
                                map.put(member.getRefMemberId(), member.getNumber());
                            } else {
                                map.put(member.getId(), member.getNumber());
                            }
                        }
                    }

                }
            }
            // Scopes were given but none matched, so an error is recorded; the empty map is still
            // returned and kept as the dimension's entry.
            if (map.isEmpty()) {
                errorInfo.put(bizModelDim.getNumber(),
                        ResManager.loadKDString("维度“%s”的成员数据不存在。",
                                "DataClearService_9", "epm-emr-business",
                                bizModelDim.getNumber()));

            }
            return map;
        }
        return null;
    }

    /**
     * Resolves the clean scopes and the extra scopes of each field into one member map per
     * dimension field; unknown and non-dimension fields only add errors and get no entry.
     */
    private Map<IBizModelDim, Object> resovleDimMemScopes(BizModelBean bizModelBean,
            Map<String, List<MemberScope>> dimMemScopes,
            Map<String, List<MemberScope>> extraDimMemScopes) {
        Map<IBizModelDim, Object> map = new HashMap<>(16);
        // A working copy, so removing entries leaves the caller's map untouched; whatever is left
        // after the loop belongs to fields found only in the extra scopes.
        Map<String, List<MemberScope>> remainingDimMemScopes = new HashMap<>(extraDimMemScopes);
        for (Entry<String, List<MemberScope>> dataScopeEntry : dimMemScopes.entrySet()) {
            String dimNum = dataScopeEntry.getKey();
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dimNum);
            List<MemberScope> memScopes = dataScopeEntry.getValue();
            List<MemberScope> memScopes2 = remainingDimMemScopes.remove(dimNum);
            if (bizModelDim == null) {
                errorInfo.put(dimNum,
                        ResManager.loadKDString("字段“%s”不存在。",
                                "DataClearService_2", "epm-emr-business", dimNum));
            } else if (bizModelDim.getDimensionId() != 0L) { //维度字段
                // Both lists resolve on their own and are merged, e.g. clean {1:A} plus extra
                // {2:B} gives {1:A, 2:B}; if only one list is present, that list's map is used.
                Map<Long, String> tmp = this.resovleDimMembers(bizModelDim, memScopes);
                Map<Long, String> tmpRest = this.resovleDimMembers(bizModelDim, memScopes2);
                if (tmp != null) {
                    if (tmpRest != null) {
                        tmp.putAll(tmpRest);
                    }
                } else {
                    tmp = tmpRest;
                }
                // When neither list has scopes, the field gets no entry and stays unrestricted.
                if (tmp != null) {
                    map.put(bizModelDim, tmp);
                }
            } else {
                // A dimension id of 0 marks a non-dimension field, whose scopes cannot be matched
                // against members.
                errorInfo.put(dimNum,
                        ResManager.loadKDString("非维度字段“%s”不支持匹配输入。",
                                "DataClearService_3", "epm-emr-business", dimNum));
            }
        }

        //处理只在附加范围中出现的维度
        if (!remainingDimMemScopes.isEmpty()) {
            // The recursive call passes an empty extra map, so it goes only one level deep.
            map.putAll(this.resovleDimMemScopes(bizModelBean, remainingDimMemScopes,
                    Collections.emptyMap()));
        }
        return map;
    }

    /**
     * Runs in a fixed order: validate the scopes, then check permissions, then build the filters,
     * then look up locks, then delete. A failure result returns before any delete.
     */
    public EpbsOperationResult clearModelData() {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(_ctx.getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(_ctx.getBizModelId());
        //获取年和期间
        BizModelDomainBean domainBean = bizModelBean.getDomainBean();
        // Only the first year and first period dimensions of the domain are used; get(0) throws if
        // the domain has none of either.
        DimensionBean yearBean = domainBean.getDimensionBeans(DimTypeEnum.Year).get(0);
        DimensionBean periodBean = domainBean.getDimensionBeans(DimTypeEnum.Period).get(0);
        Map<String, Map<Long, String>> dimmap = new HashMap<>(16);
        // This filter is used only for the lock lookup below and is narrowed there by the year,
        // period and entity members.
        QFilter qFilter = new QFilter("model", "=", _ctx.getModelId());
        qFilter.and("bizmodel", "=", domainBean.getId());

        QFilter entityQf = null;
        // The first permission pass uses READ_NO to find members the user may not touch; the
        // second pass changes the type to WRITE.
        EpbsPermContext permContext = new EpbsPermContext(_ctx.getModelId(), DataPermTypeEnum.READ_NO);
        Collection<Long> noPermMembs = null;
        List<QFilter> fieldQFilters = new ArrayList<>(10);
        AuthSetBeanCache authSet = epbsModelCache.getAuthSet();
        // The clean scopes are the main input, and the context's other dimension scopes are merged
        // into the same fields.
        Map<IBizModelDim, Object> iBizModelDimObjectMap = this.resovleDimMemScopes(bizModelBean, _ctx.getCleanDimMemScopes(), _ctx.getDimMemScopes());

        if (bizModelBean.isExtMultiModel()) {
            // Each property used in the context filter is checked, and filtering on a metric field
            // is refused.
            QFBuilder.iterator(_ctx.getQFilter(), e -> {
                String property = e.getProperty();
                IBizModelDim dimOfField = bizModelBean.getBizModelDim(property);
                if (dimOfField != null && dimOfField.isMetric()) {
                    //禁止清除度量引用字段下的数据
                    errorInfo.put(property,
                            ResManager.loadKDString("字段“%1$s”为度量字段，不支持数据清除条件。",
                                    "DataClearService_4", "epm-emr-business", property));
                }
            });
        }

        // Scope and metric errors always stop the run here, whatever the cleanUnlock flag is.
        if (!errorInfo.isEmpty()) {
            return new EpbsOperationResult(false,
                    errorInfo.values().stream().collect(Collectors.joining("\r\n")));
        }

        if (!bizModelBean.isRelationModel()) {
            // A copy of the dimensions that carry permissions; each dimension checked through its
            // requested members is removed, and the rest are limited to permitted members
            // afterwards.
            Collection<String> usefulPermDim = new HashSet<>(authSet.getUsefulPermDim());

            for (Entry<IBizModelDim, Object> iBizModelDimObjectEntry : iBizModelDimObjectMap.entrySet()) {
                IBizModelDim bizModelDim = iBizModelDimObjectEntry.getKey();
                if (bizModelDim.getDimensionId() != 0L) {
                    DimensionBean dim = bizModelDim.getDimensionBean();
                    Map<Long, String> tmp = (Map<Long, String>) iBizModelDimObjectEntry.getValue();
                    //校验权限
                    if (!permContext.isAdmin() && !bizModelBean.isRelationModel()
                            && tmp != null) {
                        //已计算维度，不再计算维度权限
                        usefulPermDim.remove(dim.getNumber());
                        // Returns the ids, from the requested ones, that the user has no
                        // permission for.
                        noPermMembs = DimPermFactory.getInstance().getMembIds(permContext, dim.getNumber(), tmp.keySet());

                        if (CollectionUtils.isNotEmpty(noPermMembs)) { //有数据无权限
                            // Removing the ids from tmp changes the map stored in
                            // iBizModelDimObjectMap, so those members are left out of the delete;
                            // the removed numbers form the message.
                            String collect = noPermMembs.stream().map(e -> tmp.remove(e)).collect(Collectors.joining(","));
                            errorInfo.put(bizModelDim.getNumber(),
                                    ResManager.loadKDString("维度“%1$s”中的成员“%2$s”无读写权限。",
                                            "DataClearService_10", "epm-emr-business", bizModelDim.getNumber(), collect));
                        }
                    }
                }
            }

            //有权限计算时才判断
            if (!permContext.isAdmin() && !usefulPermDim.isEmpty()) {
                // Dimensions with no requested members would otherwise be cleared in full, so each
                // one is limited to the members the user may write.
                permContext.setDataPermType(DataPermTypeEnum.WRITE);
                for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                    if (bizModelDim.getDimensionId() > 0
                            && usefulPermDim.contains(bizModelDim.getDimensionBean().getNumber())) {
                        //维护清理成员明细
                        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), bizModelDim.getDimensionId());
                        // A null result leaves the dimension's entry as it is.
                        Collection<Long> hasPermMembs = DimPermFactory.getInstance().getAllMembIds(permContext, bizModelDim.getDimensionBean().getNumber());
                        if (hasPermMembs != null) {
                            // Only members in the views used by this field are kept.
                            Map<Long, String> dimMap = hasPermMembs.stream().map(e -> epbsMemberCache.getMember(e))
                                    .filter(e -> bizModelDim.getViewIds().contains(e.getViewId()))
                                    .collect(Collectors.toMap(BaseBean::getId, BaseBean::getNumber));
                            // No writable member means nothing in this dimension may be cleared,
                            // so an error is recorded.
                            if (MapUtils.isEmpty(dimMap)) {
                                errorInfo.put(bizModelDim.getNumber(),
                                        ResManager.loadKDString("维度“%1$s”无读写权限。",
                                                "DataClearService_6", "epm-emr-business", bizModelDim.getDimensionBean().getNumber()));
                            } else if (_ctx.isCleanUnlock()) {
                                // With cleanUnlock set, this message only tells the user which
                                // members will be cleared; messages do not stop a cleanUnlock run.
                                errorInfo.put(bizModelDim.getNumber(),
                                        ResManager.loadKDString("清理数据的维度“%1$s”的有权成员包括“%2$s”。",
                                                "DataClearService_11", "epm-emr-business", bizModelDim.getDimensionBean().getNumber(),
                                                dimMap.values().stream().collect(Collectors.joining(","))));
                            }
                            // The permitted members replace the dimension's entry, even when the
                            // map is empty.
                            iBizModelDimObjectMap.put(bizModelDim, dimMap);
                        }
                    }
                }
            }
        }
        // Without cleanUnlock, any message, including the permission notes above, makes the run
        // fail before anything is deleted.
        if (!_ctx.isCleanUnlock() && MapUtils.isNotEmpty(errorInfo)) {
            return new EpbsOperationResult(false,
                    errorInfo.values().stream().collect(Collectors.joining("\r\n")));
        }

        // Turns each resolved field into delete filters in dimmap and, for domain dimensions, into
        // conditions for the lock lookup.
        for (Entry<IBizModelDim, Object> iBizModelDimObjectEntry : iBizModelDimObjectMap.entrySet()) {
            IBizModelDim bizModelDim = iBizModelDimObjectEntry.getKey();
            if (bizModelDim.getDimensionId() != 0L) {
                DimensionBean dim = bizModelDim.getDimensionBean();

                Map<Long, String> tmp = (Map<Long, String>) iBizModelDimObjectEntry.getValue();
                if (tmp != null) {
                    // A null map is not stored, so that dimension is not filtered in the delete.
                    dimmap.put(bizModelDim.getNumber(), tmp);
                }
                // Only domain dimensions shape the lock lookup, and among them only entity, period
                // and year.
                if (bizModelDim.isFromDomain()) {
                    if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Entity) {
                        if (entityQf == null) {
                            // With no member map, the filter covers the whole entity dimension;
                            // filters for several entity dimensions are joined with OR.
                            entityQf = OLapDataClearHelper.getEntityQfilter(dim.getId(), tmp);
                        } else {
                            entityQf.or(OLapDataClearHelper.getEntityQfilter(dim.getId(), tmp));
                        }
                    } else if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Period) {
                        if (tmp != null) {
                            // Narrows the lock lookup to the requested period ids; the year branch
                            // below does the same for year ids.
                            qFilter.and(bizModelDim.getNumber(), "in", tmp.keySet());
                        }
                    } else if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Year) {
                        if (tmp != null) {
                            qFilter.and(bizModelDim.getNumber(), "in", tmp.keySet());
                        }
                    }
                }
            } else {
                fieldQFilters.add(new QFilter(bizModelDim.getNumber(), "in", iBizModelDimObjectEntry.getValue()));
            }
        }
        //关系模型需要加 参数数据权限的条件。
        if (bizModelBean.isRelationModel()) {
            // A relational model adds its own data permission filter to the delete filters.
            RelationalModelPermService relaPermService = new RelationalModelPermService(
                    new EmrRefModelPermHandler());
            RefModelPermBean refModelPermBean = relaPermService.get(permContext, _ctx.getBizModelId());
            if (refModelPermBean.hasQfPermConfig() && refModelPermBean.getQFilter() != null) {
                fieldQFilters.add(refModelPermBean.getQFilter());
            }
        }

        //数据过滤
        if (_ctx.getQFilter() != null) {
            fieldQFilters.add(_ctx.getQFilter());
        }

        // qFilter.and changes qFilter and adds the entity condition. The result is keyed by year
        // id, then period id, then dimension id, and each key leads to a set of locked member ids.
        Map<Long, Map<Long, Map<Long, Set<Long>>>> dataLocks = DataLockServiceHelper.getLockData(
                qFilter.and(entityQf));

        if (dataLocks.isEmpty()) {
            // With no locks, one delete removes every dimension in dimmap together.
            OLapDataClearHelper.clearData(_ctx, fieldQFilters, dimmap, e -> true);
        } else {
            if (!_ctx.isCleanUnlock()) {
                // Locked data without cleanUnlock fails the run, and nothing is deleted.
                return new EpbsOperationResult(false,
                        ResManager.loadKDString("存在已锁定数据，无法清理。",
                                "DataClearService_8", "epm-emr-business"));
            } else {
                // Each member list comes from dimmap or, when unrestricted, from every member of
                // the business model dimension.
                Map<Long, String> yearMembers = OLapDataClearHelper.getDimMembers(bizModelBean, yearBean, dimmap);
                Map<Long, String> periodMembers = OLapDataClearHelper.getDimMembers(bizModelBean, periodBean, dimmap);
                String fyDimNumber = yearBean.getNumber();
                String periodDimNumber = periodBean.getNumber();
                // Example: locks {1 → {10 → {5 → {100}}}} with entity members {100:E1, 101:E2}.
                // Year 2 is cleared whole; year 1, period 10 clears only E2; year 1's other
                // periods are cleared whole.
                yearMembers.forEach((fyId, fyNumber) -> {
                    Map<Long, Map<Long, Set<Long>>> periodentitylock = dataLocks.get(fyId);
                    if (periodentitylock == null) {
                        // 年维度数字无锁
                        List<QFilter> tempQfilters = new ArrayList<>(fieldQFilters);
                        tempQfilters.add(new QFilter(fyDimNumber, "=", fyNumber));
                        // The year is filtered by equality here, so its member list in dimmap is
                        // skipped.
                        OLapDataClearHelper.clearData(_ctx, tempQfilters, dimmap, dimNum -> !dimNum.equals(fyDimNumber));
                    } else {
                        periodMembers.forEach((periodId, periodNumber) -> {
                            List<QFilter> tempQfilters1 = new ArrayList<>(fieldQFilters);
                            Map<Long, Set<Long>> entityDimMemlock = periodentitylock.get(periodId);
                            Set<String> lockDimNums = new HashSet<>(16);
                            tempQfilters1.add(new QFilter(fyDimNumber, "=", fyNumber));
                            tempQfilters1.add(new QFilter(periodDimNumber, "=", periodNumber));
                            if (entityDimMemlock != null) {
                                for (Entry<Long, Set<Long>> entry : entityDimMemlock.entrySet()) {
                                    DimensionBean dimBean = epbsModelCache.getDimensionById(entry.getKey());
                                    lockDimNums.add(dimBean.getNumber());
                                    // For a locked dimension that is not in dimmap,
                                    // computeIfAbsent stores all of its members in dimmap, and
                                    // later years and periods see that entry.
                                    final Map<Long, String> needClearDatas =
                                            dimmap.computeIfAbsent(dimBean.getNumber(), k -> EpbsMemberCacheHelper.get(
                                                    _ctx.getModelId(), dimBean.getId()).getMemberCollection()
                                                    .stream().collect(
                                                            Collectors.toMap(k2 -> k2.getId(), k2 -> k2.getNumber())));
                                    List<String> memberNums = new ArrayList<>(10);
                                    needClearDatas.forEach((memId, memNumber) -> {
                                        // Locked member ids are skipped, and only the numbers of
                                        // unlocked members are filtered.
                                        if (!entry.getValue().contains(memId)) {
                                            memberNums.add(memNumber);
                                        }
                                    });
                                    if (memberNums.isEmpty()) {
                                        // Every member is locked, so this return leaves the
                                        // period's lambda and nothing is cleared for this year and
                                        // period.
                                        return;
                                    } else {
                                        tempQfilters1.add(new QFilter(dimBean.getNumber(), "in", memberNums));
                                    }
                                }
                            }
                            // Year, period and locked dimensions already have exact filters, so
                            // their dimmap lists are not added again.
                            OLapDataClearHelper.clearData(_ctx, tempQfilters1, dimmap,
                                    dimNum -> !dimNum.equals(fyDimNumber) && !dimNum.equals(periodDimNumber) && !lockDimNums.contains(
                                            dimNum));
                        });
                    }
                });
            }
        }

        // Success still carries errorInfo, which under cleanUnlock holds the permission notes.
        return new EpbsOperationResult(true, null, errorInfo);
    }

}
