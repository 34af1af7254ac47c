/*
 * Contract for fetching and shaping the rows that fill float areas. Query methods return model
 * responses keyed by string, either for everything a sheet manager holds or for one data area,
 * with separate queries for relation data. getResultRowByFloatArea takes such a map and yields the
 * rows for one float. The sort, fixed-member filter, virtual-row and relation-row filter methods
 * then reshape those rows. addFixMemberFilter works at the request stage instead, adding a data
 * area's fixed members to a model request before it is queried.
 */
package kd.epm.emr.business.report.service.floatreport;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.emr.business.report.model.BlockInfo;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.epbs.business.mservice.BizDataModelResponse;

public interface IFloatDataProviderService {
	Map<String, BizDataModelResponse> queryMDResultSetForReport(final ISheetManager sm);
	Map<String, BizDataModelResponse> queryMDResultSetForReport(final ISheetManager sm, final IDataAreaSetting dataAreaSetting);
	void addFixMemberFilter(IDataAreaSetting dataAreaSetting, EmrModelRequest emrModelReq);
	BizDataModelResponse getVirtualFloatData(final IFloatInfo floatInfo,final EmrModelRequest emrModelRequest);
	List<Row> getResultRowByFloatArea(final ISheetManager sm,Map<String, BizDataModelResponse> dataMap, IDataAreaSetting dataAreaSetting, IFloatInfo floatInfo);
	List<Row> sortRowsBySortSetting(List<Row> rows, IDataAreaSetting dataAreaSetting, IFloatInfo floatInfo);
	void sortSingleDirectRowsBySortSetting(List<Row> rows, IDataAreaSetting dataAreaSetting, IFloatInfo floatInfo);
	void addVirtualRowForBlockFloat(List<Row> rows, IDataAreaSetting dataAreaSetting, IFloatInfo floatInfo);
	List<Row> filterByFixMembers(List<Row> rows, ISheetManager sm, final IDataAreaSetting dataAreaSetting, final IFloatInfo floatInfo);
	Map<String,BizDataModelResponse> queryRelationData(final ISheetManager sm);
	Map<String,BizDataModelResponse> queryRelationData(final ISheetManager sm, final IDataAreaSetting dataAreaSetting);
    List<Row> filterRDRow(final IDataAreaSetting dataAreaSetting, final BlockInfo block, final List<Row> result, final boolean direct);
}
