/*
 * Recomputes multidimensional cube balances after adjustment entries are audited or sent back. For
 * the given entry ids it reads each entry's dimension member combination into the context, locks
 * those combinations, and rewrites the entry status columns with SQL. It then sums the balance of
 * all still-audited entries within the collected scope and saves one money cell per combination,
 * clearing combinations that have no data left. All steps run in one transaction, and the context
 * carries the combination set and lock keys from collection through to saving. The saved cells are
 * logged one by one on a pool thread.
 */
package kd.epm.emr.business.adjust.helper;

import com.google.common.collect.HashMultimap;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.factory.TraceLogFactory;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.model.context.AdjustCheckContext;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.adjust.trace.loginfo.DetailDataTraceLogInfo;
import kd.epm.emr.business.allinone.helper.MergeThreadPoolHelper;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.service.impl.OlapServiceImpl;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.enums.MessageTraceLogEnum;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class AdjustRecomputeServiceHelper {

    /**
     * Timed logger: doSysToMdd starts the watch, and infoEnd closes it in a finally block, so the
     * end message is logged whether the recompute succeeded or not.
     */
    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(AdjustRecomputeServiceHelper.class);


    /**
     * @param ctx      ctx
     * @param elimIds  分录引用ID
     * @param isAudit  审核与否
     */
    public static void doSysToCubeSameProcess(AdjustCheckContext ctx, Collection<Long> elimIds, boolean isAudit) {

        // The lock name comes from the thread process id, so calls sharing that id are serialised,
        // and waiting is capped at 120000 ms. If the lock is not obtained in that time, the same
        // work still runs without holding it.
        try (DLock dl = DLock.create(AdjustThreadPoolHelper.genThreadProcessId())) {
            if (dl.tryLock(120000L)) {
                try {
                    doSysToCube(ctx, elimIds, isAudit);
                } finally {
                    dl.unlock();
                }
            } else {
                doSysToCube(ctx, elimIds, isAudit);
            }
        }
    }

    public static void doSysToCube(AdjustCheckContext ctx, Collection<Long> elimIds, boolean isAudit) {
        // An empty id collection means there is nothing to recompute, so no lock, status update or
        // cube write happens.
        if (CollectionUtils.isEmpty(elimIds)) {
            return;
        }
        // Only a multidimensional model without an extension goes through the cube path.
        if (ctx.getBizModelBean().isMultiAndNotExtModel()) {
            doSysToMdd(ctx, elimIds, isAudit);
        } else if (ctx.getBizModelBean().isRelationModelOrExtMultiModel()) {
            doSysToRelation(ctx, elimIds, isAudit);
        }
    }

    private static void doSysToMdd(AdjustCheckContext ctx, Collection<Long> elimIds, boolean isAudit) {
        try {
            LOG.startWatch();
            //开启事务
            try {
                // The order matters. Collection fills the combination set and prepared lock keys
                // that lockDimCombine then requests. The status update must come before the
                // recompute, because the recompute query keeps only audited entries, so newly
                // audited entries are counted and sent-back ones drop out.
                PlatUtil.executeWithTX(tx -> {
                    //4.获取要重算的数据
                    Map<String, Collection<String>> dimScope = collectRecalcDimCombos(ctx, elimIds, isAudit);
                    //0.1锁定重算的cube维度组合
                    lockDimCombine(ctx);
                    //0.签章操作，设置单据状态
                    signAdjustHeadStatus(elimIds, isAudit);
                    //1.复写补录CUBE数据
                    recomputeMutiAuditData(ctx, dimScope, isAudit);
                });
            } catch (Throwable e) {
                // Any failure, including a lock conflict, is logged and rethrown as a business
                // exception carrying the cause's text.
                LOG.error("recompute error : ", e);
                throw new KDBizException(String.format("recompute error : %s", AdjustCommonServiceHelper.toString(e)));
            } finally {
                // Locks are released after the transaction ends, whether it committed or failed.
                unlockDimCombine(ctx);
            }
        } finally {
            LOG.infoEnd(ResManager.loadKDString("重算结束", "AdjustRecomputeServiceHelper_1", "epm-emr-business", new Object[]{}));
        }

    }

    /**
     * 重算/打回使用
     *
     * @param ctx          ctx
     * @param elimIds      分录引用ID
     * @param isAudit      是否审核
     */
    private static Map<String, Collection<String>> collectRecalcDimCombos(AdjustCheckContext ctx, Collection<Long> elimIds, boolean isAudit) {
        // Maps each dimension number to member numbers across all selected entries. It later
        // becomes the IN filters of the recompute query, so it is a superset scope rather than a
        // list of exact combinations.
        HashMultimap<String, String> dimScope = HashMultimap.create();
        QFBuilder qf = new QFBuilder("adjust", "in", elimIds);
        // When sending back, only entries that are currently audited are gathered, since only they
        // contributed to the cube; when auditing, every given entry is gathered.
        if (!isAudit) {
            qf.add("adjust.status", "=", AdjustHeadStatusEnum.AUDIT.status());
        }

        Map<String, Integer> dimensionOrderMap = AdjustMainDimProvider.buildDimensionOrderMap(ctx.getModelId(), ctx.getBizModelId());
        // 以下变量在下面的forEachRemaining方法中需要final修饰，需要注意下面lambda表达式中的逻辑不要赋值修改了
        Set<String> propertySet = genMultiAdjSelectFields(ctx).p2;
        // These three columns are read only to build the prefix that names a faulty entry in the
        // error message.
        propertySet.add("adjust.number");
        propertySet.add("groupnum");
        propertySet.add("dseq");
        try (DataSet ds = AdjustQueryServiceHelper.queryEntryDataSet(ctx.getModelId(), ctx.getBizModelId(), propertySet, qf, null, -1)) {
            //将明细数据逐条取出后，再组装成维度组合
            String[] members = new String[dimensionOrderMap.size()];
            StringBuilder errorCather = new StringBuilder();
            ds.forEachRemaining(entry -> {
                packDimMemKey(ctx.getAdjustBizModelBean(), entry, (dimNum, memNum) -> {
                    // Empty members are accumulated per dimension, so one message can list several
                    // empty dimensions of the same row.
                    if (StringUtils.isEmpty(memNum)) {
                        errorCather.append(dimNum).append(ResManager.loadKDString("维度为空，请检查分录信息。", "AdjustRecomputeServiceHelper_2", "epm-emr-business", new Object[]{})).append(';');
                    }
                    members[dimensionOrderMap.get(dimNum)] = memNum;
                    // Subject dimensions are left out of the scope filters; the belongsubject
                    // value added below is filtered instead.
                    if (ctx.getAdjustBizModelBean().getSubjectDimBean(dimNum) == null) {
                        dimScope.put(dimNum, memNum);
                    }

                });
                // The scope is filled before the empty-member check, so a row skipped in send-back
                // mode still widens the query filters.
                dimScope.put("belongsubject", entry.getString("adjust.belongsubject.number"));
                if (errorCather.length() == 0) {
                    // Members are joined with '@' in order-map order, e.g. E1, A1 and C1 give
                    // 'E1@A1@C1'. The same key is rebuilt and later split on '@' in
                    // recomputeMutiAuditData, so member numbers must not contain '@'.
                    String dimCombine = String.join("@", members);
                    ctx.addDimCombine(dimCombine);
                    ctx.addPreparedLockKey(entry.getString("adjust.belongsubject.number"), dimCombine);
                } else {
                    errorCather.insert(0, String.format(ResManager.loadKDString("分录编码为%1$s的分录中分组号为%2$s序号为%3$s的分录", "AdjustRecomputeServiceHelper_3", "epm-emr-business", new Object[]{}), entry.getString("adjust.number"), entry.getString("groupnum"), entry.getString("dseq")));
                    // Auditing fails on the first faulty row, which aborts the transaction;
                    // sending back clears the buffer and only skips that row's combination.
                    if (isAudit) {
                        throw new KDBizException(errorCather.toString());
                    } else {
                        errorCather.setLength(0);
                    }
                }
            });
        } catch (Throwable e) {
            LOG.error(ResManager.loadKDString("收集维度组合失败：", "AdjustRecomputeServiceHelper_4", "epm-emr-business", new Object[]{}), e);
            throw e;
        }
        return dimScope.asMap();
    }

    private static void recomputeMutiAuditData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope, boolean isAudit) {
        // No valid combination was collected, for example when every row had an empty member in
        // send-back mode, so there is nothing to save.
        if (ctx.getDimCombineSet().isEmpty()) {
            return;
        }
        AdjustBizModelBean bizModelBean = ctx.getAdjustBizModelBean();

        Map<String, Integer> dimensionOrderMap = AdjustMainDimProvider.buildDimensionOrderMap(ctx.getModelId(), ctx.getBizModelId());
        Pair<List<String>, Set<String>> selectPair = genMultiAdjSelectFields(ctx);

        try (DataSet reComputeDs = queryMutiRecomputeData(ctx, selectPair.p2, dimenScope, selectPair.p1)) {
            try {
                // Columns follow the order map's key iteration, while members are placed by its
                // index values, so the two must agree for cells to land on the right dimensions.
                String[] dimKeys = dimensionOrderMap.keySet().toArray(new String[0]);
                CellSet cellSets = new CellSet(dimKeys, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                cellSets.setFromQuery(false);
                reComputeDs.forEachRemaining(entry -> {
                    String[] members = new String[dimKeys.length];
                    packDimMemKey(bizModelBean, entry, (dimNum, memNum) -> members[dimensionOrderMap.get(dimNum)] = memNum);
                    // Removing from the set does two jobs. Rows outside the collected combinations
                    // are ignored, since the per-dimension IN filters form a cross product
                    // (entries E1@A1 and E2@A2 also match E1@A2). Whatever remains afterwards are
                    // combinations with no audited balance left, and those are cleared to null.
                    if (ctx.getDimCombineSet().remove(String.join("@", members))) {
                        // Balance is fixed at 14 decimal places with HALF_DOWN, so an exact half
                        // in the 15th place rounds toward zero.
                        cellSets.set(members, FacTabFieldDefEnum.FIELD_MONEY.getField(), entry.getBigDecimal("balance").setScale(14, RoundingMode.HALF_DOWN));
                    }
                });
                //将未更新的维度组合置为空
                ctx.getDimCombineSet().forEach(lockKey -> cellSets.set(lockKey.split("@"),
                        FacTabFieldDefEnum.FIELD_MONEY.getField(), null));

                // Only the money measure is saved, over the full dimension key list.
                SaveCommandInfo info = new SaveCommandInfo();
                info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                info.setDimensions(dimKeys);

                // Trace settings are attached before the save, so the save made under the A5 event
                // is traced.
                OlapTraceServiceHelper.setTraceLog(info);
                new OlapServiceImpl(new ReportContext(ctx.getModelId(), ctx.getBizModelId(), ctx.getBizModelBean().getBizModelDomainId()))
                        .saveData(info, cellSets, true, false, new TraceInfoParam(EventTypeEnum.A5, ResManager.loadKDString("分录重算", "AdjustRecomputeServiceHelper_5", "epm-emr-business", new Object[]{})));

                //记录审核/打回日志
                logRecomputeMutiAuditData(ctx, info, cellSets, isAudit);
            } catch (Throwable t) {
                // Any query or save failure is rethrown as a business exception, which doSysToMdd
                // propagates out of the transaction.
                String errorMsg = ResManager.loadKDString("分录重算失败，失败原因：", "AdjustRecomputeServiceHelper_6", "epm-emr-business", new Object[]{});
                LOG.error(errorMsg, t);
                throw new KDBizException(errorMsg + AdjustCommonServiceHelper.toString(t));
            }
        }
    }

    private static void logRecomputeMutiAuditData(AdjustCheckContext ctx, SaveCommandInfo info, CellSet cellSets, boolean isAudit) {
        // Time and request context are captured on the calling thread before the work is handed to
        // the pool, so the log carries this request's user and trace id.
        Date now = new Date();
        RequestContext requestContext = RequestContext.getOrCreate();
        AdjustThreadPoolHelper.commonExecute(() -> {
            DetailDataTraceLogInfo detailDataTraceLogInfo = new DetailDataTraceLogInfo();
            detailDataTraceLogInfo.setModel(ctx.getModelNumber());
            detailDataTraceLogInfo.setScenario(Optional.ofNullable(ctx.getSceneMemberBean()).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setYear(Optional.ofNullable(ctx.getFyMemberBean()).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setPeriod(Optional.ofNullable(ctx.getPeriodMemberBean()).map(BaseBean::getNumber).orElse(null));
            detailDataTraceLogInfo.setBizmodel(Optional.ofNullable(ctx.getBizModelBean()).map(BaseBean::getNumber).orElse(null));
            // The subject field is filled from the dimension whose id the context holds as its
            // entity dimension, looked up in the model cache.
            detailDataTraceLogInfo.setSubject(Optional.ofNullable(EpbsModelCacheHelper.get(ctx.getModelId()).getDimensionById(ctx.getEntityDimId())).map(BaseBean::getNumber).orElse(null));

            // Audit is logged as the audit operation; anything else is logged as send-back.
            detailDataTraceLogInfo.setOperationType((isAudit ? AdjustOperationTypeEnum.AUDITOPERATION : AdjustOperationTypeEnum.BACKOPERATION).getValue());
            detailDataTraceLogInfo.setUserName(requestContext.getUserName());
            detailDataTraceLogInfo.setOpdate(now);
            detailDataTraceLogInfo.setSign(ctx.getSpecialSign());
            detailDataTraceLogInfo.setTraceId(requestContext.getTraceId());
            detailDataTraceLogInfo.setDimensionKey(String.join("|", info.getDimensions()));

            // Walks every money cell that was set, including those cleared to null.
            Iterator<kotlin.Pair<MembersKey, Object>> it = cellSets.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
            List<String> crossDimList = new ArrayList<>();
            while (it.hasNext()) {
                crossDimList.clear();
                kotlin.Pair<MembersKey, Object> vp = it.next();
                MembersKey membersKey = vp.getFirst();
                // Member keys are read in the save's dimension order, matching the dimension key
                // header built above.
                for (int i = 0; i < info.getDimensions().size(); i++) {
                    crossDimList.add(membersKey.getKey(i));
                }
                // Each cell becomes a clone of the shared header info with a detail such as
                // 'E1|A1|C1=12.5', its value stripped of trailing zeros and printed without an
                // exponent.
                TraceLogFactory.getLogger(MessageTraceLogEnum.DetailDataLog).addTag(() -> {
                    DetailDataTraceLogInfo cloneInfo = detailDataTraceLogInfo.clone();
                    cloneInfo.setDetailLog(String.format("%s=%s", String.join("|", crossDimList),
                            AdjustCommonUtil.stripTrailingZeros(AdjustCommonUtil.convertToBigDecimal(vp.getSecond())).toPlainString()));
                    return cloneInfo;
                });
            }
            // flush what this pool thread buffered (addTag publishes only past 1000 tags)
            TraceLogFactory.getLogger(MessageTraceLogEnum.DetailDataLog).publish();
        });
    }

    private static void packDimMemKey(AdjustBizModelBean bizModelBean, Row entry, BiConsumer<String, String> dimConsumer) {
        // Subject type is compared with subject dimension ids below to decide which subject
        // dimension takes the belongsubject member.
        long subjecttype = entry.getLong("adjust.subjecttype");
        String belongsubject = entry.getString("adjust.belongsubject.number");
        EpbsModelCache epbsModelCache = bizModelBean.getModelCache();
        // Feeds the consumer each dimension number with the row's member, first for main, then
        // subject, then other dimensions. The column names read here are the aliases produced by
        // addField.
        for (DimensionBean dimension : bizModelBean.getMainDimType2IdMap().values()) {
            dimConsumer.accept(dimension.getNumber(), entry.getString(dimension.getNumber()));
        }
        for (SubjectDimensionBean subjectDim : bizModelBean.getSubjectDimBeanMap().values()) {
            // A subject dimension without a source dimension reads its own column.
            if (subjectDim.getFromDimensionBean() == null) {
                dimConsumer.accept(subjectDim.getNumber(), entry.getString(subjectDim.getNumber()));
            } else {
                String member = entry.getString(subjectDim.getFromDimensionBean().getNumber());
                // With a source dimension, the subject dimension whose id equals the row's subject
                // type gets belongsubject, and any other gets the source member; e.g. subject type
                // 7 with subject dimension id 7 yields belongsubject. The source dimension itself
                // is also reported with the source member.
                dimConsumer.accept(subjectDim.getNumber(), subjecttype == subjectDim.getId() ? belongsubject : member);
                dimConsumer.accept(subjectDim.getFromDimensionBean().getNumber(), member);
            }
        }
        for (IBizModelDim fieldBean : bizModelBean.getOtherDimBeanList()) {
            // Other dimensions hold only ids, so their numbers come from the model cache.
            DimensionBean dimensionBean = epbsModelCache.getDimensionById(fieldBean.getDimensionId());
            dimConsumer.accept(dimensionBean.getNumber(), entry.getString(dimensionBean.getNumber()));
        }
    }

    private static DataSet queryMutiRecomputeData(AdjustCheckContext ctx, Set<String> selectFields, Map<String, Collection<String>> dimenScope, List<String> uniqueFields) {
        // Builds filters from the collected scope and returns audited entries grouped by every key
        // column with balance summed, giving one row per distinct key.
        QFBuilder qf = new QFBuilder();
        Map<DimTypeEnum, DimensionBean> mainDimTypeMap = ctx.getAdjustBizModelBean().getMainDimType2IdMap();
        // Main dimensions go first, in the default index order. remove takes each out of the scope
        // so the final loop does not add its filter twice; the passed map is consumed by this.
        for (DimTypeEnum dimTypeEnum : AdjustDDLServiceHelper.DEFAULT_DIMS_INDEX) {
            DimensionBean mainDim = mainDimTypeMap.get(dimTypeEnum);
            if (mainDim != null) {
                qf.add(AdjustDDLServiceHelper.convertFormName(mainDim.getNumber()) + ".number", "in", dimenScope.remove(mainDim.getNumber()));
            }
        }
        // Only audited entries count toward the cube value, whichever operation is running.
        qf.add("adjust.belongsubject.number", "in", dimenScope.remove("belongsubject"));
        qf.add("adjust.status", "=", AdjustHeadStatusEnum.AUDIT.status());

        // Whatever is left, such as main dimensions outside the default list and the other
        // dimensions, also becomes an IN filter.
        dimenScope.forEach((k, v) -> qf.add(AdjustDDLServiceHelper.convertFormName(k) + ".number", "in", v));
        return AdjustQueryServiceHelper.queryEntryDataSet(ctx.getModelId(), ctx.getBizModelId(), selectFields, qf, null, -1)
                .groupBy(uniqueFields.toArray(new String[0])).sum("balance").finish();
    }

    /**
     * Returns the grouping key aliases first and the select expressions second. Both are new
     * collections on each call, so callers may add to the set.
     */
    private static Pair<List<String>, Set<String>> genMultiAdjSelectFields(AdjustCheckContext ctx) {
        Set<String> fields = new HashSet<>(16);
        List<String> uniqueFields = new ArrayList<>(16);
        AdjustBizModelBean bizModelBean = ctx.getAdjustBizModelBean();
        EpbsModelCache epbsModelCache = bizModelBean.getModelCache();

        processDimensionBeans(bizModelBean.getMainDimType2IdMap().values(), fields, uniqueFields);
        processSubjectDimensionBeans(bizModelBean.getSubjectDimBeanMap().values(), fields, uniqueFields);
        processOtherDimBeans(bizModelBean.getOtherDimBeanList(), epbsModelCache, fields, uniqueFields);

        // Subject type and belongsubject join the grouping key because packDimMemKey reads them;
        // id is selected but is not a group key.
        addFixedFields(fields, uniqueFields);

        List<IBizModelDim> dimList = AdjustMainDimProvider.getDimByDimType(ctx.getModelId(), ctx.getBizModelId(), DimTypeEnum.Account);
        // Without an account dimension, balance is debit minus credit. With one, the first account
        // dimension's member direction decides the sign: debit 100 and credit 30 give 70 when
        // drcrdirect is '1', and -70 otherwise.
        if (CollectionUtil.isEmpty(dimList)) {
            fields.add("debit-credit as balance");
        } else {
            fields.add(String.format("case when %s.member.drcrdirect ='1' then debit-credit else credit-debit end as balance",
                    AdjustDDLServiceHelper.convertFormName(dimList.get(0).getNumber())));
        }
        return Pair.onePair(uniqueFields, fields);
    }

    private static void processDimensionBeans(Collection<DimensionBean> dimensionBeans, Set<String> fields, List<String> uniqueFields) {
        for (DimensionBean dimension : dimensionBeans) {
            addField(dimension.getNumber(), fields, uniqueFields);
        }
    }

    private static void processSubjectDimensionBeans(Collection<SubjectDimensionBean> subjectDimBeans, Set<String> fields, List<String> uniqueFields) {
        for (SubjectDimensionBean subjectDim : subjectDimBeans) {
            // Reads the source dimension's column when there is one, because packDimMemKey derives
            // the subject member from it.
            String number = subjectDim.getFromDimensionBean() == null ? subjectDim.getNumber()
                    : subjectDim.getFromDimensionBean().getNumber();
            addField(number, fields, uniqueFields);
        }
    }

    private static void processOtherDimBeans(List<IBizModelDim> otherDimBeanList, EpbsModelCache epbsModelCache, Set<String> fields, List<String> uniqueFields) {
        for (IBizModelDim fieldBean : otherDimBeanList) {
            DimensionBean dimensionBean = epbsModelCache.getDimensionById(fieldBean.getDimensionId());
            addField(dimensionBean.getNumber(), fields, uniqueFields);
        }
    }

    private static void addField(String number, Set<String> fields, List<String> uniqueFields) {
        // Selects the form field's number under the plain dimension number as alias, which is the
        // column name used by packDimMemKey and by the grouping.
        fields.add(String.format("%s.number as %s", AdjustDDLServiceHelper.convertFormName(number), number));
        uniqueFields.add(number);
    }

    private static void addFixedFields(Set<String> fields, List<String> uniqueFields) {
        fields.add("adjust.subjecttype");
        fields.add("adjust.belongsubject.number");
        uniqueFields.add("adjust.subjecttype");
        uniqueFields.add("adjust.belongsubject.number");
        fields.add("id");
    }

    private static void doSysToRelation(AdjustCheckContext ctx, Collection<Long> elimIds, boolean isAudit) {

    }

    private static void signAdjustHeadStatus(Collection<Long> elimIds, boolean isAudit) {
        if (!CollectionUtils.isEmpty(elimIds)) {
            Date now = TimeServiceHelper.now();
            long userId = RequestContext.get().getCurrUserId();
            String status = isAudit ? AdjustHeadStatusEnum.AUDIT.status() : AdjustHeadStatusEnum.BACK.status();
            // Ids are turned into distinct strings and joined directly into the IN clause.
            String[] succids = elimIds.stream().map(Object::toString).distinct().toArray(String[]::new);
            if (isAudit) {
                // Auditing records the reviewer and clears any earlier send-back. It fills
                // submitter and submit time only where they are still unset (0 or null), so an
                // entry audited without a submit gets the auditor as submitter.
                String auditSql = "update t_emr_rptadjust_s set freviewerid = ? ,freviewtime = ?, fcallbackerid = 0,fcallbacktime = null," +
                        "fsubmitterid = (case when fsubmitterid = 0 then ? else fsubmitterid end) , " +
                        "fsubmittime = (case when fsubmittime is null then ? else fsubmittime end) ," +
                        "fmodifierid = ? , fmodifytime = ? where fid in (%s)";
                DB.execute(AppDBRouteEnum.EMR.getDbRoute(), String.format(auditSql, String.join(",", succids)),
                        userId, now, userId, now, userId, now);
            } else {
                // Sending back records who sent the entry back and clears the reviewer.
                String unAuditSql = " update t_emr_rptadjust_s set fcallbackerid = ?,fcallbacktime = ?,freviewerid = 0,freviewtime = null ,fmodifierid = ? , fmodifytime = ? where fid in (%s)";
                DB.execute(AppDBRouteEnum.EMR.getDbRoute(),
                        String.format(unAuditSql, String.join(",", succids)), userId, now, userId, now);
            }
            // The header status is set for every id in either case.
            DB.execute(AppDBRouteEnum.EMR.getDbRoute(), String.format(String.format("update t_emr_rptadjust set fstatus = ? where fid in (%s)", String.join(",", succids)), String.join(",", succids)), status);
            // The rows were changed with plain SQL, so the cached form entities are cleared to
            // stop a stale status being read.
            SaveServiceHelper.clearDataEntityCache("emr_rptadjust");
        }
    }

    private static void lockDimCombine(AdjustCheckContext ctx) {
        // Merge control threads skip locking here and in unlockDimCombine.
        if (MergeThreadPoolHelper.isMergeControlThread()) {
            return;
        }
        // Requests every prepared key at once; the returned map tells which keys were granted.
        Map<String, Boolean> mutexMap = ctx.getRecomputeLocker().batchRequest();
        if (mutexMap.containsValue(Boolean.FALSE)) {
            Set<String> wrongMutex = mutexMap.entrySet().stream().filter(p -> !p.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            // Releases whatever was granted before throwing, so no partial lock stays held; the
            // message lists the busy keys.
            unlockDimCombine(ctx);
            throw new KDBizException(String.format(ResManager.loadKDString("相关联的“%s”组合分录正在打回或审核中，请稍后操作。",
                    "AdjustRecomputeServiceHelper_7", "epm-emr-business", new Object[]{}), wrongMutex));
        }
    }

    private static void unlockDimCombine(AdjustCheckContext ctx) {
        if (MergeThreadPoolHelper.isMergeControlThread()) {
            return;
        }
        ctx.getRecomputeLocker().batchRelease();
    }

}
