/*
 * Contract for the state held per spreadsheet sheet: the sheet itself, its list of data area
 * settings, a sheet-level filter view and user objects stored by key. It also covers common page
 * dimensions across areas, merging page entries for a model, and converting filter-dimension
 * variables using a report context. Being Serializable, implementations and what they hold must be
 * serializable too.
 */
package kd.epm.emr.business.template;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.sheet.ISheet;

/**
 * 管理Sheet下的所有信息,IDataAreaSetting，用户自定义信息
 */
public interface ISheetManager extends Serializable {

	ISheet getSheet();
	
	void setSheet(ISheet sheet);

	void setAreaRanges(List<IDataAreaSetting> areaRanges);

	List<IDataAreaSetting> getAreaRanges();

	/**
	 * Adds one area to the list returned by getAreaRanges.
	 */
	void addAreaRange(IDataAreaSetting areaRange);

	void replaceAreaRange(IDataAreaSetting oldItem, IDataAreaSetting newItem);

	boolean hasAreaRange();

	boolean hasFloatAreaRange();

	FilterView getFilterView();
	
	void setFilterView(FilterView filterView);

	<T> T getUserObject(String key);

	void putUserObject(String key, Object o);

	/**
	 * Looks up floating-row cell information by row and column of the sheet.
	 */
	FloatCellInfo getFloatCellInfo(int row, int col);

	void syncCommonPages(Long modelId, IDataAreaSetting item);

	/**
	 * @return 当前纯公共模式下获取所有的关联的数据域信息
	 */
	List<String> getCommonPageDims(boolean selOnly);

	List<String> getCommonPageDims(boolean selOnly, boolean containsCommon);

	/**
	 * Merged page entries are keyed by string.
	 */
	Map<String, IPageDimensionEntry> getMergedPageEntries(Long modelId);

	/**
	 * Same as the single-argument form, with includeCommon choosing whether common page entries
	 * take part.
	 */
	Map<String, IPageDimensionEntry> getMergedPageEntries(Long modelId, boolean includeCommon);

	/**
	 * 通过一些硬性条件来获取数据域
	 */
	IPageDimensionEntry getCommonPageEntry(Long areaRangeId, String dimNum, String viewNum, String memberNum);

	// 过滤条件控件 变量数值转换  根据报表查询字段
	void transFilterDimMem(Set<String> dimNums, ReportContext context);

	// 过滤条件控件 变量数值 及默认数值清空  根据报表查询字段
	void transFilterDimMem(String dimNum, ReportContext context);

	// 是否存在过滤条件变量选择
	boolean hasFilterDim();

	/**
	 * Takes the view numbers to use for year and period variables.
	 */
	void transYearOrPeriodVarView(String yearView, String periodView);
}
