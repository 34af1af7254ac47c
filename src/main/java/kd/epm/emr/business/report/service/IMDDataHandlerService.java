/*
 * Declares the MD data operations a report relies on: building query filters and running queries,
 * writing results into sheet cells, building save commands, saving, and clearing data.
 */
package kd.epm.emr.business.report.service;

import com.google.common.collect.Table;

import java.util.Map;

import kd.epm.emr.business.report.result.SaveMDResultMap;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.util.RangeModel;

public interface IMDDataHandlerService {

	/**
	 * MD 数据保存命令组装
	 */
	EmrModelCUDRequest buildSaveCommandInfo(IDataAreaSetting iDataAreaSetting, SaveMDResultMap saveResult, ISheetManager sm, boolean batch);

	/**
	 * MD查询
	 */
	Map<String, Object> queryData(EmrModelRequest request);

	Map<String, Map<String, Object>> query(ISheetManager sm, IDataAreaSetting dataAreaSetting);

	/**
	 * MD查询单元过滤条件组装
	 */
	EmrModelRequest buildQueryFilter(IDataAreaSetting dataAreaSetting, ISheetManager sm);
	
	/**
	 * Returns the written values as a row-by-column table; how the fill flag changes the writing
	 * is left to implementations.
	 */
	Table<Integer, Integer, Object> updateCellValues(ISheetManager sm, RangeModel rangeModel,
			Map<String, Map<String, Object>> cellValMap, boolean fill);
	
	void cleanData(ISheetManager sm, ReportContext reportContext);

	/**
	 * The batch flag passes through to the same choice that buildSaveCommandInfo accepts.
	 */
	VerifyResult save(ISheetManager sm, boolean batch);

}
