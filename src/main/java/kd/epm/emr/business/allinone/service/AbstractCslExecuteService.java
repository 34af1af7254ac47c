/*
 * Base for merge and elimination execution services that records flow status around the subclass's
 * doExecuteService. Before execution it checks the organisation's default currency and translation
 * currency, then writes start statuses. Afterwards it writes finished or error statuses, depending
 * on isError. It also skips execution when either flow is submitted, and it creates a detail
 * process log for each organisation.
 */
package kd.epm.emr.business.allinone.service;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.allinone.model.log.IMcProcessLog;
import kd.epm.emr.business.allinone.model.log.McDetailProcessLog;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 合并与抵消执行实现
 * 
 *
 */
public abstract class AbstractCslExecuteService<T extends MergeCondition> extends AbstractExecuteService<T> {

    /**
     * 合并与抵消基础类
     */
    protected AbstractCslExecuteService(ExecuteContext _ctx, T mergeCondition, long curOrgId) {
        super(_ctx, mergeCondition, curOrgId);
    }

    @Override
    public void beforeExecuteService() {
        // Without a currency dimension, one update with the "NONE" marker is enough and no
        // currency checks are made.
        if (currencyDim == null) {
            updateMergeControlData(new McFlowStatus("B", "Z", null, new Date(), null), "NONE");

        } else {

            MemberBean defCurrencyBean = getCurOrgMemBean().getDefCurrencyBean();
            if (defCurrencyBean == null) {
                // Execution stops here, before any status is written, when the organisation has no
                // default currency.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("组织%s默认币为空，请先维护默认币。", "AbstractCslExecuteService_1",
                                        "epm-emr-business", new Object[0]),
                                getCurOrgMemBean().getNumber()));
            }

            // A root organisation is compared against its own default currency, so its translation
            // currency always matches.
            MemberBean parentCurrencyBean = getCurOrgMemBean().getParent() == null ? defCurrencyBean
                    : getCurOrgMemBean().getParent().getDefCurrencyBean();

            if (parentCurrencyBean == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”的折算币为空，请先维护折算币。",
                        "AbstractCslExecuteService_2", "epm-emr-business", new Object[0]), getCurOrgMemBean().getNumber()));
            }

            // The third status is "B" only when the numbers differ: a default currency of CNY
            // under a parent in USD gives "B", while matching numbers give null.
            updateMergeControlData(
                    new McFlowStatus("B", "B",
                            parentCurrencyBean.getNumber().equals(defCurrencyBean.getNumber()) ? null : "B",
                            new Date(), null),
                    null);

            // 非多币种主体单独处理
            if (getCurOrgMemBean().getParent() == null) {
                updateMergeControlData(new McFlowStatus(null, null, "B", null, new Date()), "NONE");
            }

        }

    }

    @Override
    public abstract void doExecuteService();

    @Override
    public void afterExecuteService() {
        // The parent's after-step runs before isError is read for the status values.
        super.afterExecuteService();
        // Success writes "C" to both statuses. Failure writes "B" and "E", leaving the merge
        // status at the "B" written before execution.
        String mergeStatus = isError() ? "B" : "C";
        String calStatus = isError() ? "E" : "C";

        if (currencyDim == null) {
            updateMergeControlData(new McFlowStatus(mergeStatus, calStatus, null, null, new Date()), "NONE");
        } else {
            updateMergeControlData(new McFlowStatus(mergeStatus, calStatus, null, null, new Date()), null);

            // 非多币种主体单独处理
            if (getCurOrgMemBean().getParent() == null) {
                // Mirrors the root handling in beforeExecuteService, writing the calculation
                // result into the third status with the "NONE" marker.
                updateMergeControlData(new McFlowStatus(null, null, calStatus, null, new Date()), "NONE");
            }
        }
    }

    /**
     *
     * @return true, 不处理
     */
    @Override
    protected boolean willSkipExecuteService() {
        // Besides the parent's conditions, execution is skipped once either the flow or the pc
        // flow is submitted.
        return super.willSkipExecuteService() 
            || getDomainFlowStatus().getFlow().isFlowSubmit() 
            || getDomainFlowStatus().getPcFlow().isFlowSubmit();
    }

    @Override
    IMcProcessLog initMcProcessLog() {
        McDetailProcessLog log = new McDetailProcessLog();
		// Binds the log to a detail record for this progress and organisation, then tags it with
		// the SMART operation code and the organisation's default currency.
		log.setLogDyn(MergeProcessHelper.initMergeProgressDetailInfo(_ctx().getProgressId(), this.getCurOrgMemBean().getId()));
        log.setOperation(MergeTaskTypeEnum.SMART.getCode());
        log.setProperty("currency", this.getCurOrgMemBean().getBaseMemberBean().getDefcurrency());
        return log;
    }

}
