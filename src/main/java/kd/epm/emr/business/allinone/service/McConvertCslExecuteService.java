/*
 * Top-level conversion task built on ConvertCslExecuteService. It adds shutdown monitoring and a
 * progress-level log. If the calculation has not succeeded, it runs the calculation inline before
 * converting. For an organization with no parent, it also keeps a "NONE" control record in step
 * with the run.
 */
package kd.epm.emr.business.allinone.service;

import java.util.Date;

import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.CalculateMergeCondition;
import kd.epm.emr.business.allinone.model.condition.ConvertMergeCondition;
import kd.epm.emr.business.allinone.model.log.IMcProcessLog;
import kd.epm.emr.business.allinone.model.log.McProcessLog;
import kd.epm.emr.business.allinone.thread.JVMShutdownHook;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;

public class McConvertCslExecuteService extends ConvertCslExecuteService {

	public McConvertCslExecuteService(ExecuteContext _ctx, ConvertMergeCondition mergeCondition, long curOrgId) {
		super(_ctx, mergeCondition, curOrgId);
	}

	@Override
	void beforeExecuteService() {
		// The monitor is registered before any status is written. afterExecuteService removes it
		// only after both status updates.
		JVMShutdownHook.monitorMergeProgress(getMcProcessLog().getId());
		super.beforeExecuteService();
		// A top-level organization also keeps a record under the key "NONE". It is set to "Z"
		// here, and afterExecuteService sets it to "C" on success and "E" on error.
		if (getCurOrgMemBean().getParent() == null) {
			updateMergeControlData(new McFlowStatus(null, null, "Z", null, new Date()),
					"NONE");
		}
	}

	@Override
	public void doExecuteService() {
		if (!getDomainFlowStatus().getCalculate().isCalculateSuccess()) {
			// Only doExecuteService is called, so McCalculateExecuteService's before and after
			// steps do not run here. Its status updates, monitor registration and parent status
			// update are therefore skipped. A failure propagates out of this method.
			new McCalculateExecuteService(_ctx(), new CalculateMergeCondition(), getCurOrgMemBean().getId()).doExecuteService();
		}
		super.doExecuteService();
	}

	@Override
	public void afterExecuteService() {
		super.afterExecuteService();
		if (getCurOrgMemBean().getParent() == null) {
			updateMergeControlData(new McFlowStatus(null, null, this.isError() ? "E" : "C", null, new Date()),
					"NONE");
		}
		// Removed last, after the currency and "NONE" records are updated.
		JVMShutdownHook.removeMonitorProgress(getMcProcessLog().getId());
	}

	@Override
	IMcProcessLog initMcProcessLog() {
		// Uses a progress-level log instead of the parent class's detail log, tagged CONVERT and
		// carrying the target currency id.
		McProcessLog log = new McProcessLog();
		log.setLogDyn(
				MergeProcessHelper.initMergeProgressInfo(_ctx(), MergeTaskTypeEnum.CONVERT, getMergeCondition(), null));
		log.setOperation(MergeTaskTypeEnum.CONVERT.getCode());
		log.setProperty("currency", getPcCurrencyBean() == null ? null : getPcCurrencyBean().getId());
		return log;
	}

}
