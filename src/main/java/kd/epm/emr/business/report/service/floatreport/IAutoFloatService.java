/*
 * Contract for auto-floating report data: over the whole report, for one data area with its page
 * result, or for one relation area fed by query results keyed by string, plus refreshing property
 * values from a start row and column.
 */
package kd.epm.emr.business.report.service.floatreport;

import java.util.Map;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.epbs.business.mservice.BizDataModelResponse;

public interface IAutoFloatService {
	//自动浮动
	public void autoFloat();
	public void autoFloat(final IDataAreaSetting dataAreaSetting, final AreaPageResult areaPageRet);

	public void autoFloatRelationDataArea(final IDataAreaSetting dataAreaSetting,
										  final Map<String, BizDataModelResponse> dataMap);

	public void refreshPropertyValue(IDataAreaSetting dataAreaSetting, IFloatInfo floatInfo, int startRow, int startCol);

}
