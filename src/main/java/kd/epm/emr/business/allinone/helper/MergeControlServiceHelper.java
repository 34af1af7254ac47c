/*
 * Validates and launches per-org smart merge jobs, and strips data that is about to be saved when
 * it falls under a submitted consolidation flow. executeCslInOne takes a distributed lock for the
 * scene/year/period slice. It checks every org first with checkCanCslInOne, then creates a
 * progress record, status rows and a runner for each org, and only after unlocking hands the
 * runners to the thread pool. verifyDataFlowControl changes its argument in place: OLAP cell sets
 * and relation rows are each mapped to entity/year/period members, and verifyCanExecute looks up
 * flow status through a per-thread cache. checkCalculate and checkOnDataLock are the pre-checks
 * for calculate and convert operations.
 */
package kd.epm.emr.business.allinone.helper;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.allinone.dispatch.DispatcherFactory;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.allinone.model.graph.MergeOrgOrientGraph;
import kd.epm.emr.business.allinone.model.graph.MergeOrgOrientGraphGroup;
import kd.epm.emr.business.allinone.thread.IRunner;
import kd.epm.emr.business.allinone.thread.JVMShutdownHook;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.invest.MergeStructHelper;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;

import kotlin.Pair;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless static helper; its only fields are the logger and the immutable set of dimension types
 * that data-flow checks key on.
 */
@SuppressWarnings({"ConstantConditions", "UnstableApiUsage"})
public class MergeControlServiceHelper {

    private static final Log log = LogFactory.getLog(MergeControlServiceHelper.class);
    // getVerifyDimMap expands these five dimension types into the concrete dimensions of one
    // domain; members of these dimensions decide which flow status a saved value belongs to.
    private static final Set<DimTypeEnum> VERIFY_DIM = Collections.unmodifiableSet(
            Sets.newHashSet(DimTypeEnum.Entity, DimTypeEnum.Year, DimTypeEnum.Period,
                    DimTypeEnum.Scenario, DimTypeEnum.Currency));
    // Returns a ResultBox whose data is the set of progress ids that were started; the first org
    // that fails its pre-check returns that org's box and nothing is started.
    public static ResultBox executeCslInOne(ExecuteContext _ctx, MergeCondition mergeCondition, Set<Long> orgList){

        Map<Long, IRunner> runnerMap = new HashMap<>(16);
        // The lock key holds domain, subject dimension, scene, year and period but no org ids, so
        // any two runs for the same slice wait on each other even when their org sets differ.
        try (DLock dc = DLock.create(String.format("MergeControl_%s_%s_%s_%s_%s",
                _ctx.getBizDomainId(), _ctx.getSubjectDimId(), _ctx.getSceneId(), _ctx.getFyId(), _ctx.getPeriodId()),
                "running executeCslInOne")
        ) {

            // Waits up to 60000 ms; on timeout runnerMap is still empty, so the box carries an
            // empty id set and no runner is launched.
            if (!dc.tryLock(60 * 1000)) {
                ResultBox resultBox = ResultBox.of();
                resultBox.setData(runnerMap.keySet());
                runnerMap.values().forEach(MergeThreadPoolHelper::runInThread4Dispatcher);
                return resultBox;
            }

            try {
                // The graph map is keyed by the org id that heads each graph; that key becomes the
                // org id of the context in both loops below.
                MergeOrgOrientGraphGroup mergeOrgOrientGraphGroup = MergeOrgOrientGraphGroup.buildMergeOrgOrientGraphGroup(_ctx, mergeCondition, orgList);
                // This first pass checks every org before any progress record exists, so a single
                // failure leaves no half-started batch; it writes org id, dispatcher type and
                // graph into the shared _ctx and mergeCondition, which keep the last entry's
                // values afterwards.
                for (Map.Entry<Long, MergeOrgOrientGraph> entry : mergeOrgOrientGraphGroup.getGraphMap().entrySet()) {
                    _ctx.setOrgId(entry.getKey());
                    _ctx.setDispatcherTypeEnum(MergeTaskTypeEnum.SMART);
                    mergeCondition.setMergeOrgOrientGraph(entry.getValue());
                    ResultBox resultBox = checkCanCslInOne(_ctx, mergeCondition.getMergeOrgOrientGraph());
                    if (resultBox.isNotSuccess()) {
                        return resultBox;
                    }

                }

                for (Map.Entry<Long, MergeOrgOrientGraph> entry : mergeOrgOrientGraphGroup.getGraphMap().entrySet()) {
                    // Each runner needs its own copies because the lambda below captures them;
                    // sharing _ctx would make every deferred runner see whichever org was written
                    // last.
                    ExecuteContext _ctxCopy = _ctx.copy();
                    _ctxCopy.setOrgId(entry.getKey());
                    _ctxCopy.setDispatcherTypeEnum(MergeTaskTypeEnum.SMART);
                    MergeCondition mergeConditionCopy = mergeCondition.copy();
                    mergeConditionCopy.setMergeOrgOrientGraph(entry.getValue());
                    // The progress record gets the caller's original condition together with the
                    // copy's per-org graph.
                    DynamicObject mergeProgress = MergeProcessHelper.initMergeProgressInfo(_ctxCopy, MergeTaskTypeEnum.SMART,
                            mergeCondition, mergeConditionCopy.getMergeOrgOrientGraph());
                    _ctxCopy.setProgressId(mergeProgress.getLong("id"));
                    // The new progress id is handed to the shutdown hook as soon as it exists.
                    JVMShutdownHook.monitorMergeProgress(_ctxCopy.getProgressId());
                    batchInitStatus(_ctxCopy);
                    // Runners are only stored here; none runs while the lock is held.
                    runnerMap.put(_ctxCopy.getProgressId(), () -> DispatcherFactory.getDispatcher(MergeTaskTypeEnum.SMART).dispatchService(_ctxCopy, mergeConditionCopy));
                }
            } finally {
                dc.unlock();
            }
        }

        // Launching after the lock is released means the lock covers validation and progress setup
        // only, while the dispatch work itself runs outside it.
        ResultBox resultBox = ResultBox.of();
        resultBox.setData(runnerMap.keySet());
        runnerMap.values().forEach(MergeThreadPoolHelper::runInThread4Dispatcher);
        return resultBox;
    }

    // Processing and data-lock checks return on their first failure; the flow checks for CALCULATE
    // and CONVERT add all their messages to one box.
    public static ResultBox checkCalculate(ExecuteContext _ctx, Set<Long> orgList, MergeTaskTypeEnum opEnum, String pcCurrencyNumber) {
        // Collectors.toMap rejects null values, so each org id must resolve to a member in the
        // subject dimension's cache.
        Map<Long, MemberBean> orgMemberBeanMap = orgList.stream().collect(Collectors.toMap(
                orgId -> orgId, orgId -> EpbsMemberCacheHelper.get(_ctx.getModelId(), _ctx.getSubjectDimId()).getMember(orgId)));
        MergeOrgOrientGraph noLevelGraph = MergeOrgOrientGraph.buildNoLevelMergeOrgOrientGraph(orgMemberBeanMap);

        ResultBox resultBox = MergeProcessHelper.checkOnProcessing(_ctx, noLevelGraph);
        if(resultBox.isNotSuccess()){
            return resultBox;
        }

        resultBox = checkOnDataLock(_ctx, orgList);
        if(resultBox.isNotSuccess()){
            return resultBox;
        }

        // Passes 0 as the biz model id, like the other org-level status calls in this class,
        // whereas verifyCanExecute passes a real biz model id.
        Map<Long, McFlowStatus> mcStatusMap =
                McFlowStatus.batchGetMcStatus(_ctx.getModelId(), _ctx.getBizDomainId(), 0L,
                        _ctx.getSceneId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getSubjectDimId(),
                        orgList, pcCurrencyNumber);
        // Any other operation type adds no flow messages.
        switch (opEnum) {
            case CALCULATE: {
                // CALCULATE looks at the default-currency flow; one submitted org among all
                // selected is enough to add the message.
                boolean hasFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isFlowSubmit());
                if (hasFlowSuccess) {
                    String msg = String.format(
                            ResManager.loadKDString(
                                    "当前组织的智能合并默认币流程不是“处理中”，不允许执行“%1$s”。",
                                    "MergeControlServiceHelper_1", "epm-emr-business"), opEnum.getDescription());
                    resultBox.add(msg);
                }

                break;
            }
            case CONVERT: {
                // CONVERT looks at the converted-currency flow (getPcFlow) instead of the default
                // one.
                boolean hasCvtFlowSuccess = mcStatusMap.values().stream().anyMatch(s -> s.getPcFlow().isFlowSubmit());
                if (hasCvtFlowSuccess) {
                    String msg = String.format(ResManager.loadKDString(
                                    "所选组织的折算币报表合并流程不是“处理中”，不可执行“%s”操作。",
                                    "MergeControlServiceHelper_2", "epm-emr-business"),
                            opEnum.getDescription());
                    resultBox.add(msg);
                }

                // Orgs whose default currency already equals the target need no conversion; for
                // example, with target CNY, org A in CNY and org B in USD, only A's number is
                // listed. Orgs without a member or a default currency are skipped.
                if (pcCurrencyNumber != null) {
                    String orgNumbers = orgList.stream()
                            .map(orgId -> EpbsMemberCacheHelper.get(_ctx.getModelId(), _ctx.getSubjectDimId()).getMember(orgId))
                            .filter(orgBean -> orgBean != null && orgBean.getDefCurrencyBean() != null
                                    && pcCurrencyNumber.equals(orgBean.getDefCurrencyBean().getNumber()))
                            .map(BaseBean::getNumber).collect(Collectors.joining(","));
                    // An empty joined string means no selected org matched.
                    if (StringUtils.isNotEmpty(orgNumbers)) {
                        String msg = String.format(ResManager.loadKDString(
                                        "所选组织“%1$s”默认币与指定币种相同，不涉及折算，不可执行“%2$s”操作。",
                                        "MergeControlServiceHelper_3", "epm-emr-business"), orgNumbers,
                                opEnum.getDescription());
                        resultBox.add(msg);
                    }
                }

                break;
            }
            default:
        }

        return resultBox;
    }

    // Runs one lock query for all orgs at the context's year and period, then tests each org; a
    // locked org that has no member in the cache adds no error.
    public static ResultBox checkOnDataLock(ExecuteContext _ctx, Set<Long> orgList){
        ResultBox result = ResultBox.of();

        // 锁定不让执行
        DataLockDto param = new DataLockDto(_ctx.getModelId(), _ctx.getBizDomainId());
        param.setFyIds(Lists.newArrayList(_ctx.getFyId()));
        param.setPeriodIds(Lists.newArrayList(_ctx.getPeriodId()));
        param.addOrgIds(_ctx.getSubjectDimId(), new ArrayList<>(orgList));

        DataLockResult lockResult = DataLockServiceHelper.getLockData(param);

        for (Long orgId : orgList) {
            // A true result from check means the org's data is locked for that year and period.
            if (lockResult.check(_ctx.getFyId(), _ctx.getPeriodId(), orgId)) {
                MemberBean memberBean = EpbsMemberCacheHelper.get(_ctx.getModelId(), _ctx.getSubjectDimId()).getMember(orgId);
                if (memberBean != null) {
                    result.addError(String.format(ResManager.loadKDString("“%s”数据已锁定，无法执行操作。", "MergeControlServiceHelper_5", "epm-emr-business"), memberBean.getNumber()));
                }
            }
        }

        return result;
    }

    // Sets the parent merge status using the org's default currency, then initializes flow status
    // rows for the org and all its descendants. Any Throwable, including a missing member, is
    // logged and swallowed, so the caller still registers the runner.
    private static void batchInitStatus(ExecuteContext _ctx) {
        try {
            MemberBean mergedOrgNode = EpbsMemberCacheHelper.get(_ctx.getModelId(), _ctx.getSubjectDimId()).getMember(_ctx.getOrgId());
            McFlowServiceHelper.updateParentMergeStatusByCurrencyNum(_ctx.getModelId(), _ctx.getBizDomainId(),
                    _ctx.getSceneId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getSubjectDimId(),
                    mergedOrgNode, mergedOrgNode.getDefCurrencyBean().getNumber());
            Set<Long> childIds = mergedOrgNode.getAllChildren().stream().map(BaseBean::getId)
                    .collect(Collectors.toSet());
            // Adds the org's own id so the org itself is initialized along with its descendants;
            // the Set absorbs it if it is already present.
            childIds.add(mergedOrgNode.getId());

            McFlowStatus.batchInitMcStatus(_ctx.getModelId(), _ctx.getBizDomainId(), 0L,
                    _ctx.getSceneId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getSubjectDimId(), childIds);

        } catch (Throwable t) {
            log.error("mergecontrol batchInitStatus error", t);
        }
    }

    // Keeps the biz models of the given domain that are enabled and are not relation models;
    // domainId is boxed for equals.
    public static Set<BizModelBean> getAbleBizModelBeans(long modelId, long domainId){
        return EmrModelCacheHelper.get(modelId).getBizModelCollection().stream()
                .filter(bizModel -> bizModel.getBizModelDomainId().equals(domainId)
                        && bizModel.isEnable() && !bizModel.isRelationModel())
                .collect(Collectors.toSet());
    }

    // Checks run in this order: data lock, default-currency flow, then processing state. The first
    // failing box is returned. The context must already carry the org id and dispatcher type,
    // because both are read here.
    public static ResultBox checkCanCslInOne(ExecuteContext _ctx, MergeOrgOrientGraph mergeOrgOrientGraph) {
        ResultBox result = checkOnDataLock(_ctx, Collections.singleton(_ctx.getOrgId()));
        if(result.isNotSuccess()){
            return result;
        }

        McFlowStatus flow = McFlowStatus.getMcStatus(_ctx.getModelId(), _ctx.getBizDomainId(), 0L,
                _ctx.getSceneId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getSubjectDimId(), _ctx.getOrgId());
        if (flow.getFlow().isFlowSubmit()) {
            String msg = String.format(
                    ResManager.loadKDString(
                            "当前组织的智能合并默认币流程不是“处理中”，不允许执行“%1$s”。",
                            "MergeControlServiceHelper_1", "epm-emr-business"), _ctx.getDispatcherTypeEnum().getDescription());
            result.addError(msg);
        }
        // At this point only the flow error can be pending, so a submitted flow stops the check
        // before the processing lookup.
        if (result.isNotSuccess()) {
            return result;
        }

        ResultBox resultBox = MergeProcessHelper.checkOnProcessing(_ctx, mergeOrgOrientGraph);
        if (resultBox.isNotSuccess()) {
            return resultBox;
        }

        return ResultBox.of();
    }

    // Returns false for null and for the literal DC; any other value counts as an effective target
    // currency.
    public static boolean isEffectPcNumber(String pcCurrencyNumber) {
        return pcCurrencyNumber != null && !"DC".equals(pcCurrencyNumber);
    }
    // 获取所有有效的直接下级实体
    public static Set<MemberBean> getVersionDirectEntity(ExecuteContext _ctx, MemberBean orgMemBean, boolean isCheckStructInfo) {
        // When isCheckStructInfo is set, reads the merge-structure settings row for this parent's
        // number (child number to Boolean); otherwise it uses an empty map, which turns the
        // structure filter off.
        Map<String, Boolean> mergeStructInfoSetting = isCheckStructInfo ? MergeStructHelper.getMergeStructInfoSetting(_ctx.getModelId(), _ctx.getSubjectDimId(), orgMemBean.getViewGpId(),
                _ctx.getSceneId(), _ctx.getFyId(), _ctx.getPeriodId()).row(orgMemBean.getNumber()) : Collections.emptyMap();
        FilterOrgStructParam param = new FilterOrgStructParam(_ctx.getModelId(), _ctx.getSubjectDimId(),
                _ctx.getSceneMemberBean(), (YearMemberBean) _ctx.getFyMemberBean(), _ctx.getPeriodMemberBean());
        // Keeps only the direct children that are valid in the context's scene, year and period
        // versions.
        Set<Long> effectOrgSet = EntityVersioningUtil.filterEntityByVersion(param, orgMemBean.getChildren().stream().map(BaseBean::getId).collect(Collectors.toList()));
        // A child stays if it is version-valid and its setting is not explicitly FALSE; a missing
        // entry keeps it. Example: settings {A:false, B:true} with valid children A, B, C yields B
        // and C.
        return orgMemBean.getChildren().stream()
                .filter(org -> effectOrgSet.contains(org.getId())
                        && (mergeStructInfoSetting.isEmpty() || !Boolean.FALSE.equals(mergeStructInfoSetting.get(org.getNumber()))))
                .collect(Collectors.toSet());
    }

    // Leaf orgs get IRPT and RADJ, other orgs SRPT and CADJ; each call returns a new mutable list.
    public static List<String> getCalcuteRuleProcessList(boolean isLeaf){
        List<String> ruleProcessList = new ArrayList<>(16);
        if(isLeaf) {
            ruleProcessList.add("IRPT");
            ruleProcessList.add("RADJ");
        } else{
            ruleProcessList.add("SRPT");
            ruleProcessList.add("CADJ");
        }

        return ruleProcessList;
    }

    // Fixed pair EJE then ADJ, the same for leaf and non-leaf orgs; each call returns a new list.
    public static List<String> getCalcuteRuleRelaProcessProcessList(){
        List<String> ruleProcessList = new ArrayList<>(16);
        ruleProcessList.add("EJE");
        ruleProcessList.add("ADJ");

        return ruleProcessList;
    }

    // Returns the same codes as getCalcuteRuleProcessList for both leaf and non-leaf orgs, in a
    // new mutable list.
    public static List<String> getConvertRuleProcessList(boolean isLeaf){
        List<String> ruleProcessList = new ArrayList<>(16);
        if(isLeaf) {
            ruleProcessList.add("IRPT");
            ruleProcessList.add("RADJ");
        } else{
            ruleProcessList.add("SRPT");
            ruleProcessList.add("CADJ");
        }

        return ruleProcessList;
    }

    // Blocked data is silently removed from the parameter rather than reported; parameters of any
    // other type pass through untouched.
    public static void verifyDataFlowControl(Object parameter){
        if (parameter instanceof OlapSaveParameter) {
            verifyOlapSaveDataFlowControl((OlapSaveParameter) parameter);
        } else if (parameter instanceof RdSaveComInfo){
            verifyRdSaveDataFlowControl((RdSaveComInfo) parameter);
        }
    }

    private static void verifyRdSaveDataFlowControl(RdSaveComInfo parameter) {
        List<RdRow> rdRows = parameter.getRdRows();
        // Empty or null row lists need no work.
        if(CollectionUtil.isEmpty(rdRows)) {
            return;
        }

        Long modelId = parameter.getModelId();
        BizModelBean bizModelBean = parameter.getRelationModelBean();
        // Only consolidation domains are checked; rows of other domains are kept as they are.
        BizModelDomainBean domain = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(bizModelBean.getBizModelDomainId());
        if(!domain.isConsolidation()) {
            return;
        }

        // These are the entity dimensions of the relation model that the domain marks as
        // consolidation dimensions; with none, nothing is filtered.
        Collection<SubjectDimensionBean> consolidationEntitySet = AdjustMainDimProvider
                .getSubjectDimByBizModelId(modelId, bizModelBean.getId()).stream()
                .filter(dim -> domain.isConsolidationDim(dim.getId()))
                .collect(Collectors.toSet());
        if(CollectionUtil.isEmpty(consolidationEntitySet)) {
            return;
        }

        // Table of entity dimension id, member number and member id, filled from every row before
        // any check, so that verifyCanExecute's cached batch query covers all entities that appear
        // in the rows.
        Table<Long, String, Long> entityDimGroupByTable = HashBasedTable.create();
        for (RdRow rdRow : rdRows) {
            if (rdRow.getMetaData() == null) {
                continue;
            }

            for (SubjectDimensionBean entity : consolidationEntitySet) {
                MemberBean member = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, entity.getNumber(), rdRow
                        .getString(entity.getNumber()));
                if (member != null) {
                    entityDimGroupByTable.put(entity.getId(), member.getNumber(), member.getId());
                }
            }
        }

        Map<String, DimensionBean> verifyDimMap = getVerifyDimMap(modelId,
                bizModelBean.getBizModelDomainId());
        // fixDims is cleared and refilled for each row; a row's verify-dimension values act as
        // fixed values, and an empty map is passed as the cross dimensions.
        Map<String, String> fixDims =  new HashMap<>(verifyDimMap.size());
        // A row is removed when verifyCanExecute says its flow is submitted; rows without metadata
        // are always kept.
        rdRows.removeIf(row -> {
            if (row.getMetaData() != null) {
                fixDims.clear();
                for (DimensionBean dimension : verifyDimMap.values()) {
                    MemberBean memberByNumberRandomOne = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, dimension.getNumber(),
                            row.getString(dimension.getNumber()));
                    // An unresolved member is stored as a null value, so the key exists and
                    // getOrDefault in verifyCanExecute returns null; an unresolved year or period
                    // therefore keeps the row.
                    fixDims.put(dimension.getNumber(), memberByNumberRandomOne == null ? null
                        : memberByNumberRandomOne.getNumber());
                }

                return !verifyCanExecute(modelId, bizModelBean, fixDims, Collections.emptyMap(),
                        entityDimGroupByTable, consolidationEntitySet);
            } else {
                return false;
            }
        });

    }

    private static void verifyOlapSaveDataFlowControl(OlapSaveParameter parameter){
        long modelId = parameter.getModelId();
        String cubeNumber = parameter.getCubeNumber();
        CellSet cs = parameter.getCellSets();
        SaveCommandInfo info = parameter.getInfo();
        // An empty cell set has nothing to filter.
        if(cs.getCount() <= 0) {
            return;
        }

        // The biz model is the first one whose cube number matches; if none matches, the save is
        // not checked.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelCollection().stream()
                .filter(b -> StringUtil.equals(cubeNumber, b.getCube()))
                .findFirst().orElse(null);

        if(bizModelBean == null) {
            return;
        }

        BizModelDomainBean domain = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(bizModelBean.getBizModelDomainId());
        if(!domain.isConsolidation()) {
            return;
        }

        Collection<SubjectDimensionBean> consolidationEntitySet = AdjustMainDimProvider
                .getSubjectDimByBizModelId(modelId, bizModelBean.getId()).stream()
                .filter(dim -> domain.isConsolidationDim(dim.getId()))
                .collect(Collectors.toSet());
        if(CollectionUtil.isEmpty(consolidationEntitySet)) {
            return;
        }

        Table<Long, String, Long> entityDimGroupByTable = HashBasedTable.create();

        Map<String, DimensionBean> verifyDimMap = getVerifyDimMap(modelId,
                bizModelBean.getBizModelDomainId());
        // Fixed dimensions apply to every cell, so only verify dimensions among them are kept as
        // name to member number.
        Map<String, String> fixDims = info.getFixedDimensions().stream()
                .filter(f -> verifyDimMap.containsKey(f.getName()))
                .collect(Collectors.toMap(FixedDimension::getName,
                        FixedDimension::getValue));
        // When every verify dimension is fixed, one empty map stands for the whole cell set;
        // otherwise each distinct combination of verify-dimension members in the cells is checked
        // once.
        List<Map<String, String>> crossDims = fixDims.size() != verifyDimMap.size() ?
                fetchVerifyDimsFromCellSet(info, cs, verifyDimMap) : Lists.newArrayList(Collections.<String, String>emptyMap());


        // 校验维度，除去固定维度
        Set<String> verifyDimSet = new HashSet<>(verifyDimMap.keySet());
        // What remains are the verify dimensions that vary per cell; they form the key that
        // matches blocked combinations back to cells.
        verifyDimSet.removeAll(fixDims.keySet());

        // The entity member comes from the combination when present, otherwise from the fixed
        // dimensions.
        for (Map<String, String> crossDimMap : crossDims) {
            for (SubjectDimensionBean entity : consolidationEntitySet) {
                MemberBean member = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, entity.getNumber(),
                        crossDimMap.getOrDefault(entity.getNumber(), fixDims.get(entity.getNumber())));
                if (member != null) {
                    entityDimGroupByTable.put(entity.getId(), member.getNumber(), member.getId());
                }
            }
        }

        // For each blocked combination its non-fixed verify values are joined with '|', for
        // example Entity E1 and Period M03 give E1|M03. The same verifyDimSet is iterated below,
        // so the key order matches. When all verify dimensions are fixed, the set is empty, and a
        // blocked check makes every cell match.
        List<String> keyLine =  new ArrayList<>(5);
        Set<String> compareKeys = new HashSet<>(2);
        for (Map<String, String> crossDimMap : crossDims) {
            keyLine.clear();
            if (!verifyCanExecute(modelId, bizModelBean, fixDims, crossDimMap, entityDimGroupByTable, consolidationEntitySet)) {
                for (String verifyDim : verifyDimSet) {
                    keyLine.add(crossDimMap.get(verifyDim));
                }
                compareKeys.add(Joiner.on('|').join(keyLine));
            }
        }

        if (!compareKeys.isEmpty()) {
            // Maps each dimension name to its position in info.getDimensions(), which is the index
            // used by MembersKey.getKey.
            Map<String, Integer> sortMap = new LinkedHashMap<>(5);
            int index = 0;
            for (String dim : info.getDimensions()) {
                sortMap.put(dim, index ++);
            }
            String[] csKeys = new String[verifyDimSet.size()];

            // 遍历CellSet
            Iterator<Pair<MembersKey, Object>> it = cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // Removes the matching money entries through the iterator, which changes the caller's
            // cell set in place.
            while (it.hasNext()) {
                Pair<MembersKey, Object> vp = it.next();
                int ckIndex = 0;
                for (String verifyDim : verifyDimSet) {
                    csKeys[ckIndex ++] = vp.getFirst().getKey(sortMap.get(verifyDim));
                }
                if (compareKeys.contains(Joiner.on('|').join(csKeys))) {
                    it.remove();
                }
            }
        }
    }

    // Returns true (allowed) when year or period does not resolve. Otherwise every consolidation
    // entity dimension must have a missing status or a flow that is not submitted. Scenario is
    // optional and becomes id 0 when absent.
    private static boolean verifyCanExecute(Long modelId, BizModelBean bizModelBean, Map<String, String> fixDims,
            Map<String, String> crossDimMap, Table<Long, String, Long> entityDimGroupByTable,
            Collection<SubjectDimensionBean> consolidationEntitySet) {
        DimensionBean sceneBean = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelBean.getId(), DimTypeEnum.Scenario);
        DimensionBean yearBean = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelBean.getId(), DimTypeEnum.Year);
        DimensionBean periodBean = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelBean.getId(), DimTypeEnum.Period);
        // For each main dimension a fixed value wins over the cross value, and the cross value is
        // used only when the dimension is not fixed at all.
        MemberBean scene = sceneBean == null ? null : CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, sceneBean.getNumber(), fixDims.getOrDefault(sceneBean.getNumber(), crossDimMap.get(sceneBean.getNumber())));
        MemberBean year = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, yearBean.getNumber(), fixDims.getOrDefault(yearBean.getNumber(), crossDimMap.get(yearBean.getNumber())));
        MemberBean period = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, periodBean.getNumber(), fixDims.getOrDefault(periodBean.getNumber(), crossDimMap.get(periodBean.getNumber())));
        if (year == null || period == null) {
            return true;
        }

        return consolidationEntitySet.stream().allMatch( subject -> {
            // The cache key has no entity member, so the first map loaded for a biz model, scene,
            // year, period and dimension is reused for the rest of the thread; the entity table
            // must be complete before the first call, which both callers ensure.
            Map<Long, McFlowStatus> flowStatusMap = (Map<Long, McFlowStatus>) EpbsThreadCache.get(
                    bizModelBean.getId(),
                    scene == null ? "" : scene.getNumber(),
                    year.getNumber(),
                    period.getNumber(),
                    subject.getId(), () -> {
                        Long sceneId = Optional.ofNullable(scene).map(BaseBean::getId).orElse(0L);
                        return
                                McFlowStatus.batchGetMcStatus(
                                        modelId, bizModelBean.getBizModelDomainId(), bizModelBean.getId(),
                                        sceneId, year.getId(), period.getId(), subject.getId(),
                                        new HashSet<>(entityDimGroupByTable.row(subject.getId()).values()));
                    });
            // Maps the entity's member number to its id through the table; an entity missing from
            // the status map counts as allowed.
            McFlowStatus flowStatus = flowStatusMap.get(entityDimGroupByTable.get(subject.getId(),
                    crossDimMap.getOrDefault(subject.getNumber(), fixDims.get(subject.getNumber()))));
            return flowStatus == null || !flowStatus.getFlow().isFlowSubmit();
        });
    }

    /**
     * 域引用的校验维度集合
     *
     * @param modelId  模型ID
     * @param domainId 域ID
     * @return 维度编码 -> 维度
     */
    public static Map<String, DimensionBean> getVerifyDimMap(long modelId, long domainId) {
        // Keys are dimension numbers; if two dimensions of different types share a number, the one
        // visited later replaces the earlier one.
        BizModelDomainBean domainBean = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(domainId);
        Map<String, DimensionBean> verifyDims = new HashMap<>(8);
        VERIFY_DIM.forEach(dimType -> {
            for (DimensionBean dimension : domainBean.getDimensionBeans(dimType)) {
                verifyDims.put(dimension.getNumber(), dimension);
            }
        });
        return verifyDims;
    }

    // Returns the distinct combinations of verify-dimension members found in the money entries.
    // For example, dimensions [Entity, Account, Period] with verify {Entity, Period} give
    // positions {Entity:0, Period:2}, and cells (E1,A1,M01) and (E1,A2,M01) yield one map
    // {Entity:E1, Period:M01}.
    public static List<Map<String, String>> fetchVerifyDimsFromCellSet(SaveCommandInfo info, CellSet cs, Map<String, DimensionBean> verifyDimSet) {
        Map<String, Map<String, String>> csDims = new HashMap<>(8);
        int index = 0;
        Map<String, Integer> dimMap = new HashMap<>(4);
        for (String dim : info.getDimensions()) {
            if (verifyDimSet.containsKey(dim)) {
                dimMap.put(dim, index);
            }
            index ++;
        }

        // With no verify dimension among the cell dimensions the list is empty, so the caller
        // checks nothing and removes nothing.
        if (dimMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Map.Entry<String, Integer>> entries = dimMap.entrySet();
        String[] membKeys = new String[entries.size()];
        // mapItem is cleared for each cell and copied when stored, because storing the shared
        // instance would leave every entry holding the last cell's values.
        Map<String, String> mapItem = new HashMap<>(16);
        // 遍历CellSet
        cs.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining( vp -> {
            int idx = 0;
            mapItem.clear();
            for (Map.Entry<String, Integer> entry : entries) {
                membKeys[idx ++] = vp.getFirst().getKey(entry.getValue());
                mapItem.put(entry.getKey(), vp.getFirst().getKey(entry.getValue()));
            }
            String key = Joiner.on("|").join(membKeys);
            // The joined key removes duplicate combinations; the first cell that shows a
            // combination supplies its map.
            if (!csDims.containsKey(key)) {
                csDims.put(key, new HashMap<>(mapItem));
            }
        });

        return new ArrayList<>(csDims.values());
    }
}
