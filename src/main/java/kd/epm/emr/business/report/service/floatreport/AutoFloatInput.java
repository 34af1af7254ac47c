/*
 * Groups a report tab, its page cache and an adjust-area service so float-input code can reach all
 * three through one object. Marking special cells, updating the row and column range, and creating
 * the spread invoker are each passed straight to the service, so this class keeps no float state
 * of its own.
 */
package kd.epm.emr.business.report.service.floatreport;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.model.AskExcuteInfo;

public class AutoFloatInput {
	protected ReportTabInfo reportTabInfo;

	private IAdjustAreaService service;

	private IPageCache pageCache;

	public AutoFloatInput(ReportTabInfo reportTabInfo, IAdjustAreaService service, IPageCache pageCache) {
		this.reportTabInfo = reportTabInfo;
		this.service = service;
		this.pageCache = pageCache;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public ReportTabInfo getReportTabInfo() {
		return reportTabInfo;
	}

	public void markSpecialCells(AskExcuteInfo askExcuteInfo, boolean isMark) {
		// 标记Sheet当前缓存浮动范围
		this.service.markSpecialCells(askExcuteInfo, isMark);
	}

	public void updateRowAndCol(AskExcuteInfo askExcuteInfo) {
		// 更新范围
		this.service.updateRowAndCol(askExcuteInfo);
	}

	public SpreadEasyInvoker createSpreadEasyInvoker() {
		return this.service.getSpreadEasyInvoker();
	}
}
