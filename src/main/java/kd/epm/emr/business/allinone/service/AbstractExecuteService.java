/*
 * Runs one merge pass for a single organization member, within the model, domain, scenario, year
 * and period held by the execute context. The constructor resolves that member and the domain's
 * main dimensions. executeService then runs a fixed sequence: it sets the run flags, creates the
 * process log, checks the process dimension and the data lock, and calls beforeExecuteService. It
 * then runs either doExecuteService or a skip branch, then afterExecuteService, and finally
 * refreshes the heartbeat. Subclasses supply the log, the pre-step and the main work. The shared
 * process log carries the status that isError, willSkipExecuteService and afterExecuteService read
 * and write.
 */
package kd.epm.emr.business.allinone.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheLoader;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.allinone.exception.BcmCslException;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.helper.MergeThreadPoolHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;
import kd.epm.emr.business.allinone.model.log.IMcProcessLog;
import kd.epm.emr.business.allinone.thread.AbortThreadHelper;
import kd.epm.emr.business.allinone.thread.ProcessStatusHeartBeatChecker;
import kd.epm.emr.business.rules.utils.MergeCallRuleHelper;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.emr.common.allinone.model.MessageInfo;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;
import kd.epm.epbs.business.rules.support.vo.RuleDimensionMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * 智能合并执行服务
 */
public abstract class AbstractExecuteService<T extends IMergeCondition> implements IExecuteService {

    /**
     * Its startWatch and infoEnd calls bracket timed sections, as in logTime.
     */
    protected WatchLogger logger = EpbsLogFactory.getWatchLogInstance(AbstractExecuteService.class);

    /**
     * 当前业务域的过程维度
     */
    protected DimensionBean processDim;

    protected DimensionBean sceneDim;

    protected DimensionBean yearDim;

    protected DimensionBean periodDim;

    protected DimensionBean currencyDim;

    protected DimensionBean routeDim;

    protected DimensionBean entityDim;

    protected DimensionBean fromEntityDim;

    /**
     * 当前单次调用所需要的当前组织成员
     */

    private final MemberBean curOrgMemBean;

    /**
     * Merge flow status for the current organization, read once in init with 0L in the third key
     * position; updateMergeControlData writes through the same key.
     */
    private McFlowStatus domainFlowStatus;

    /**
     * Filled on the first call to getAbleBizModelBeans and reused afterwards.
     */
    private Set<BizModelBean> ableBizModelBeans;

    private final ExecuteContext _ctx;

    private final T mergeCondition;

    /**
     * 单次执行流程的总日志
     */
    private IMcProcessLog mcProcessLog;

    /**
     * 构造
     *
     * @param _ctx     上下文
     * @param curOrgId 当前参与合并的组织成员
     */
    protected AbstractExecuteService(ExecuteContext _ctx, T condition, long curOrgId) {
        // The member comes from the cache of the context's subject dimension. Both it and _ctx
        // must be assigned before init runs, because init reads the context and calls
        // getCurOrgMemBean().getId(); init must stay the last statement.
        this.curOrgMemBean = EpbsMemberCacheHelper.get(_ctx.getModelId(), _ctx.getSubjectDimId()).getMember(curOrgId);
        this._ctx = _ctx;
        this.mergeCondition = condition;
        init();
    }

    /**
     * A dimension type missing from the provider's map leaves its field null. processDim, sceneDim
     * and currencyDim are null-checked later, while yearDim, periodDim and entityDim are used
     * directly.
     */
    private void init() {
        //初始化当前业务域必要的维度
        Map<DimTypeEnum, DimensionBean> mainDimProvider =
                AdjustMainDimProvider.getMainDimTypeByDominId(_ctx().getModelId(), _ctx().getBizDomainId());

        processDim = mainDimProvider.get(DimTypeEnum.Process);
        sceneDim = mainDimProvider.get(DimTypeEnum.Scenario);
        yearDim = mainDimProvider.get(DimTypeEnum.Year);
        periodDim = mainDimProvider.get(DimTypeEnum.Period);
        currencyDim = mainDimProvider.get(DimTypeEnum.Currency);
        routeDim = mainDimProvider.get(DimTypeEnum.Route);

        domainFlowStatus = McFlowStatus.getMcStatus(//
                _ctx.getModelId(), //
                _ctx.getBizDomainId(), //
                0L, //
                _ctx.getSceneId(), //
                _ctx.getFyId(), //
                _ctx.getPeriodId(), //
                _ctx.getSubjectDimId(), //
                getCurOrgMemBean().getId()//
        );
        // The entity dimension is the context's subject dimension itself, fetched from the model
        // cache and cast.
        entityDim = (DimensionBean) EpbsModelCacheHelper.get(_ctx.getModelId()).getDimensionById(_ctx.getSubjectDimId());
        fromEntityDim = EpbsModelCacheHelper.get(_ctx.getModelId()).getFromEntityDimension(_ctx.getSubjectDimId());
    }

    /**
     * 获得执行流程的log实例
     */
    abstract IMcProcessLog initMcProcessLog();

    /**
     * 执行
     */
    @Override
    public void executeService() {
        // Any failure in the steps below is recorded on the log as FAIL and rethrown wrapped; the
        // finally block still closes out the log.
        try {
            logger.info(String.format(ResManager.loadKDString("“%s”开始执行智能合并。", "AbstractExecuteService_1", "epm-emr-business", new Object[0]),
                    getCurOrgMemBean().getNumber()));
            //标记合并控制台运行总开关
            MergeThreadPoolHelper.signAllInOneFlag("" + _ctx.getProgressId());
            //标记本线程为合并控制台运行子线程
            MergeThreadPoolHelper.signMergeControlFlag();

            //初始化日志条目
            mcProcessLog = initMcProcessLog();

            // The log is already created here, so this exception reaches collectLog with a log to
            // write into.
            if (processDim == null) {
                //有合并，一定需要有过程维度
                throw new KDBizException(ResManager.loadKDString("没有找到过程维度，无法执行汇总逻辑。", "AbstractExecuteService_2", "epm-emr-business", new Object[0]));
            }

            //检查数据锁
            ResultBox resultBox = MergeControlServiceHelper.checkOnDataLock(_ctx(), Collections.singleton(getCurOrgMemBean().getId()));

            beforeExecuteService();

            // Persists the log state set so far before the main work or the skip branch.
            getMcProcessLog().update();

            // Example: a failed lock check writes the locked message and SKIP. A log that already
            // reports an error, or an abort request, also leads to SKIP, but without the lock
            // message.
            if (resultBox.isSuccess() && !willSkipExecuteService()) {
                doExecuteService();
            } else {
                if (resultBox.isNotSuccess()) {
                    getMcProcessLog().setLog(String.format(
                            ResManager.loadKDString("“%s”数据已锁定，跳过执行。", "AbstractExecuteService_3", "epm-emr-business", new Object[0]),
                            getCurOrgMemBean().getNumber()));
                }
                // afterExecuteService may still override this: an abort turns it into TERMINATION,
                // and an error-caused skip turns it into FAIL.
                getMcProcessLog().setStatus(ProgressStatusEnum.SKIP.getCode());
                logger.info(String.format(ResManager.loadKDString("组织[%1$s]-财年[%2$s]期间[%3$s]跳过执行。", "AbstractExecuteService_4", "epm-emr-business", new Object[0]),
                        getCurOrgMemBean().getNumber(), _ctx().getFyMemberBean().getNumber(),
                        _ctx().getPeriodMemberBean().getNumber()));
            }
        } catch (Throwable t) {
            // The member number is put into the message so the wrapped exception identifies which
            // organization failed.
            String msg = String.format(
                    ResManager.loadKDString("“%s”执行时出现异常。", "AbstractExecuteService_5", "epm-emr-business", new Object[0]), getCurOrgMemBean().getNumber());
            logger.error(msg, t);
            this.collectLog(t);
            throw new BcmCslException(msg, t);
        } finally {
            //运行结束处理
            try {
                // Errors here are written to the log instead of propagating, so an exception from
                // the try block is not replaced by a later one.
                afterExecuteService();
                ProcessStatusHeartBeatChecker.updateHeartBeat(_ctx().getProgressId());
            } catch (Throwable t) {
                getMcProcessLog().setLog(AdjustCommonServiceHelper.toString(t));
            } finally {
                // Runs even when afterExecuteService or the heartbeat update fails, so the final
                // status and times are always saved.
                getMcProcessLog().update();
            }
        }
        // Reached only when no exception was thrown, since the catch block rethrows.
        logger.infoEnd(String.format(ResManager.loadKDString("“%s”整个执行耗时。", "AbstractExecuteService_6", "epm-emr-business", new Object[0]),
                getCurOrgMemBean().getNumber()));

    }

    /**
     * Same as the five-argument form with no consumer, so the parameter map goes to the rule call
     * unchanged.
     */
    protected void excuteRules(MergeRuleTypeEnum ruleType, MemberBean curOrgMemBean, String process, MemberBean currencyMemBean) {
        excuteRules(ruleType, curOrgMemBean, process, currencyMemBean, null);
    }

    /**
     * Builds a map from dimension number to a (member id, member number) pair and calls the task
     * rules of the given type. The scene entry is optional, and year and period entries are added
     * only when their members are found. Currency is required whenever the domain has a currency
     * dimension. Entity and process are always required.
     */
    protected void excuteRules(MergeRuleTypeEnum ruleType, MemberBean curOrgMemBean, String process, MemberBean currencyMemBean, Consumer<Map<String, Pair<Long, String>>> consumer) {
        if (processDim == null) {
            throw new KDBizException("excuteRules no process!");
        }
        BizModelDomainBean bizModelBean = EpbsModelCacheHelper.get(_ctx.getModelId()).getBizModelDomainById(_ctx().getBizDomainId());
        // Capacity 6 matches the most entries added: scene, year, period, currency, entity and
        // process.
        Map<String, Pair<Long, String>> params = new HashMap<>(6);
        if (sceneDim != null) {
            MemberBean memberBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), sceneDim.getId()).getMember(_ctx().getSceneId());
            if (memberBean != null) {
                params.put(sceneDim.getNumber(), Pair.onePair(memberBean.getId(), memberBean.getNumber()));
            }
        }
        // yearDim and periodDim are assumed present here; only sceneDim and currencyDim are
        // null-checked.
        MemberBean yearBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), yearDim.getId()).getMember(_ctx().getFyId());
        if (yearBean != null) {
            params.put(yearDim.getNumber(), Pair.onePair(yearBean.getId(), yearBean.getNumber()));
        }
        MemberBean periodBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), periodDim.getId()).getMember(_ctx().getPeriodId());
        if (periodBean != null) {
            params.put(periodDim.getNumber(), Pair.onePair(periodBean.getId(), periodBean.getNumber()));
        }
        if (currencyDim != null) {
            if (currencyMemBean == null) {
                throw new KDBizException("excuteRules no currency!");
            }
            params.put(currencyDim.getNumber(), Pair.onePair(currencyMemBean.getId(), currencyMemBean.getNumber()));
        }
        if (curOrgMemBean == null) {
            throw new KDBizException("excuteRules no entity!");
        }
        params.put(entityDim.getNumber(), Pair.onePair(curOrgMemBean.getId(), curOrgMemBean.getNumber()));

        // The process argument is a member number looked up in the process dimension of the
        // domain's model.
        MemberBean processMemBean = bizModelBean.getMember(processDim.getId(), process);
        if (processMemBean == null) {
            throw new KDBizException("excuteRules no process " + process);
        }
        params.put(processDim.getNumber(), Pair.onePair(processMemBean.getId(), processMemBean.getNumber()));
        // The consumer runs after every standard entry is in place, so it can replace or add
        // entries before the rule call.
        if (consumer != null) {
            consumer.accept(params);
        }
        MergeCallRuleHelper.callTaskRule(_ctx().getModelId(), _ctx().getBizDomainId(), ruleType,
                _ctx().getSubjectDimId(),
                params
        );
    }

    /**
     * 错误信息抓取
     *
     * @param t Throwable
     */
    protected void collectLog(Throwable t) {
        // The stack text replaces the log message and the status becomes FAIL, which isError then
        // reports.
        getMcProcessLog().setLog(AdjustCommonServiceHelper.toString(t));
        getMcProcessLog().setStatus(ProgressStatusEnum.FAIL.getCode());
    }

    /**
     * 执行前
     */
    abstract void beforeExecuteService();

    /**
     * 执行
     */
    protected abstract void doExecuteService();

    /**
     * 执行后
     */
    protected void afterExecuteService() {
        // Precedence runs abort, then error, then success. A SKIP status is kept only when there
        // is neither an abort nor an error.
        if (AbortThreadHelper.isAbortMergerProcess(_ctx().getProgressId())) {
            getMcProcessLog().setStatus(ProgressStatusEnum.TERMINATION.getCode());
        } else if (isError()) {
            getMcProcessLog().setStatus(ProgressStatusEnum.FAIL.getCode());
        } else if (!ProgressStatusEnum.SKIP.getCode().equals(getMcProcessLog().getProperty("status"))) {
            getMcProcessLog().setStatus(ProgressStatusEnum.SUCCESS.getCode());
        }//记录结束时间与耗时
        // The duration is computed from the "begintime" property already on the log and the end
        // time just set.
        getMcProcessLog().setProperty("endtime", TimeServiceHelper.now());
        getMcProcessLog().setProperty("speedtime",
                MergeProcessHelper.dealCostTime((Date) getMcProcessLog().getProperty("begintime"),
                        (Date) getMcProcessLog().getProperty("endtime")));
    }

    /**
     * Checked before doExecuteService so that an errored or aborted progress is not run further.
     */
    protected boolean willSkipExecuteService() {
        return isError() || AbortThreadHelper.isAbortMergerProcess(_ctx().getProgressId());
    }


    /**
     * The key matches the one init uses to read domainFlowStatus, plus a currency part that
     * becomes "NONE" when the domain has no currency dimension. Failures are only logged and do
     * not stop the caller.
     */
    protected void updateMergeControlData(McFlowStatus status, String pcNum) {
        ResultBox resultBox = McFlowStatus.updateMcCalculateStatus(//
                _ctx().getModelId(),
                _ctx().getBizDomainId(), //
                0L, //
                _ctx().getSceneId(), //
                _ctx().getFyId(), //
                _ctx().getPeriodId(), //
                _ctx().getSubjectDimId(), //
                getCurOrgMemBean().getId(), //
                currencyDim == null ? "NONE" : pcNum,//

                status
        );
        if (resultBox.isError()) {
            logger.info(resultBox.getErrorList().stream().map(MessageInfo::getMessage)
                    .collect(Collectors.joining("\n")));
        }
    }

    public MemberBean getCurOrgMemBean() {
        return curOrgMemBean;
    }

    protected ExecuteContext _ctx() {
        return _ctx;
    }

    protected T getMergeCondition() {
        return mergeCondition;
    }

    protected Set<BizModelBean> getAbleBizModelBeans() {
        if (ableBizModelBeans == null) {
            ableBizModelBeans = MergeControlServiceHelper.getAbleBizModelBeans(_ctx().getModelId(),
                    _ctx().getBizDomainId());
        }
        return ableBizModelBeans;
    }

    /**
     * Created on demand, but executeService assigns a fresh instance at its start regardless of an
     * earlier one.
     */
    public IMcProcessLog getMcProcessLog() {
        if (mcProcessLog == null) {
            mcProcessLog = initMcProcessLog();
        }
        return mcProcessLog;
    }

    /**
     * The error state lives on the process log, so collectLog and subclass writes to it are what
     * make this true.
     */
    protected boolean isError() {
        return getMcProcessLog().isError();
    }

    public McFlowStatus getDomainFlowStatus() {
        return domainFlowStatus;
    }

    /**
     * 设置范围成员
     */
    public void setDimensionMember(DimensionBean dimBean, String viewNumber, RuleScriptBuilder run, CacheLoader<String> loader) {
        if (dimBean != null && loader != null) {
            run.scopeMember(new RuleDimensionMember(dimBean.getShortNumber(), viewNumber,
                    Collections.singletonList(loader.load())));
        }
    }

    /**
     * Carries the same scene, year, period and entity pairs as excuteRules but without currency or
     * process. The member numbers are taken from the context's member beans rather than from cache
     * lookups.
     */
    public BizRuleExecParam getBizRuleExecParam() {
        BizRuleExecParam param = new BizRuleExecParam();
        if (sceneDim != null) {
            param.addCommonParamPair(sceneDim.getNumber(), _ctx().getSceneId(), _ctx().getSceneMemberBean().getNumber());
        }
        param.addCommonParamPair(yearDim.getNumber(), _ctx().getFyId(), _ctx().getFyMemberBean().getNumber());
        param.addCommonParamPair(periodDim.getNumber(), _ctx().getPeriodId(), _ctx().getPeriodMemberBean().getNumber());
        param.addCommonParamPair(entityDim.getNumber(), this.getCurOrgMemBean().getId(), this.getCurOrgMemBean().getNumber());
        return param;
    }

    public DimensionBean getProcessDim() {
        return processDim;
    }

    public DimensionBean getSceneDim() {
        return sceneDim;
    }

    public DimensionBean getYearDim() {
        return yearDim;
    }

    public DimensionBean getPeriodDim() {
        return periodDim;
    }

    public DimensionBean getCurrencyDim() {
        return currencyDim;
    }

    public DimensionBean getRouteDim() {
        return routeDim;
    }

    public DimensionBean getEntityDim() {
        return entityDim;
    }

    public DimensionBean getFromEntityDim() {
        return fromEntityDim;
    }

    /**
     * If the runnable throws, infoEnd is not reached and the exception passes to the caller.
     */
    public void logTime(Runnable runnable, String msg) {
        logger.startWatch();
        runnable.run();
        logger.infoEnd(msg);
    }
}
