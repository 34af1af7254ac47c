/*
 * Bundles the three things a spread operation works on: the SpreadEasyInvoker, the AnalysisSheet
 * and the MemberAnalysisService. Each is stored and returned as set. The range window is not
 * stored but built again from the current sheet on every call. So setSheet must come before
 * getRangeWindow.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import kd.epm.emr.business.adanalytics.spread.AnalysisSheetHelper;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.spread.SpreadEasyInvoker;

public class SpreadInput {
	private SpreadEasyInvoker invoker;
	private AnalysisSheet sheet;
	private MemberAnalysisService service;

	public SpreadEasyInvoker getInvoker() {
		return invoker;
	}

	public void setInvoker(SpreadEasyInvoker invoker) {

		this.invoker = invoker;
	}

	public AnalysisSheet getSheet() {

		return sheet;
	}

	public void setSheet(AnalysisSheet sheet) {

		this.sheet = sheet;
	}
	/**
	 * Computed fresh each time through AnalysisSheetHelper.createRangeWindow, so it reflects the
	 * sheet set at the moment of the call.
	 */
	public RangeWindow getRangeWindow(){
		return AnalysisSheetHelper.createRangeWindow(sheet);
	}
	public MemberAnalysisService getService(){
		return service;
	}

	public void setService(MemberAnalysisService service) {
		this.service = service;
	}
}
