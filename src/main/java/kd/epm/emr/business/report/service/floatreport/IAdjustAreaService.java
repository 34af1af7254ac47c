/*
 * Contract for marking a sheet's special cells, updating its row and column range, and supplying a
 * spread invoker.
 */
package kd.epm.emr.business.report.service.floatreport;

import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.spread.model.AskExcuteInfo;

public interface IAdjustAreaService {

	void markSpecialCells(AskExcuteInfo askExcuteInfo, boolean isMark);

	void updateRowAndCol(AskExcuteInfo askExcuteInfo);

	SpreadEasyInvoker getSpreadEasyInvoker();
}
