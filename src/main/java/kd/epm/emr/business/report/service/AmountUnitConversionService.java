/*
 * Converts monetary cell values of a spreadsheet report into a chosen amount unit and remembers
 * that unit per page in the page cache. doAmountUnitConversion updates the unit display and
 * decides whether any work is needed. It then stores the unit and calls handleReport. handleReport
 * visits the data areas, all of them or only selAreaId, and dispatches to the relational list,
 * relational row/column or multidimensional handler. Each handler picks out the amount cells and
 * passes them to updateVal, which divides by ten to the power of the unit code and pushes the
 * result through easyInvoker.
 */
package kd.epm.emr.business.report.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.spread.common.variant.Variant;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;

public class AmountUnitConversionService {

	private IFormView formView;
	private ISheetManager sm;
	private SpreadEasyInvoker easyInvoker;
	private long modelId;
	/**
	 * When this is null, handleReport converts every data area. When set, it restricts conversion
	 * to the area with that range id.
	 */
	private String selAreaId;

	public AmountUnitConversionService(IFormView formView, ISheetManager sm, SpreadEasyInvoker easyInvoker,
			long modelId) {
		this.formView = formView;
		this.sm = sm;
		this.easyInvoker = easyInvoker;
		this.modelId = modelId;
	}

	public void setSelAreaId(String selAreaId) {
		this.selAreaId = selAreaId;
	}

	public ISheet getSheet() {
		return sm.getSheet();
	}

	/**
	* @Description 读取上一次设置的单位
	* @param pageCache 
	* void
	*/
	public void doAmountUnitConversion(IPageCache pageCache) {
		// This reapplies the remembered unit, falling back to the sheet's unit, with isFromUnit
		// false. A yuan unit is therefore only recorded, while any other unit converts the cells.
		doAmountUnitConversion(getAmountUnitEnum(pageCache).getCode(), pageCache, false);
	}

	/**
	* @Description 切换单位
	* @param amountUnitVal 切换到的单位
	* @param pageCache void
	*/
	public void doAmountUnitConversion(int amountUnitVal, IPageCache pageCache, boolean isFromUnit) {
		// Without a sheet nothing happens at all, not even the unit display change or the cache
		// update.
		ISheet sheet = getSheet();
		if (sheet != null) {
			AmountUnitEnum amountUnitEnum = AmountUnitEnum.getAmountUnitEnum(amountUnitVal);

			if (formView != null) {
				// 显示当前单位
				SpreadStyleHelper.changeDataUnitDisplay(formView, amountUnitEnum);
			}

			// When a user picks a unit, the cells are left alone if the choice equals the unit
			// last remembered in the page cache. The display has already been refreshed by then.
			if (isFromUnit) {
				AmountUnitEnum unitEnum = getAmountUnitEnum(pageCache);
				if (unitEnum.getCode() == amountUnitVal) {
					// 新设置的单位 与最后记录单位一样时不进行处理
					return;
				}
			} else {
				// On the reapply path, yuan is only recorded and no cell is touched.
				if (AmountUnitEnum.YUAN == amountUnitEnum) {
					// 切换到元 保存
					updateAmountUnit(amountUnitVal, pageCache);
					return;
				}
			}

			// The unit is stored before the cells are converted, so later reads of
			// getAmountUnitEnum already see the new unit.
			updateAmountUnit(amountUnitVal, pageCache);

			// 其它单位 处理
			handleReport(amountUnitEnum, sheet);
		}
	}

	/**
	* @Description 单位处理
	* @param amountUnitEnum
	* @param sheet void
	*/
	public void handleReport(AmountUnitEnum amountUnitEnum, ISheet sheet) {
		// Relational areas split by list mode versus row/column mode, and every other area is
		// treated as multidimensional.
		sm.getAreaRanges().forEach(dsa -> {
			if (selAreaId == null || dsa.getAreaRangeId().equals(selAreaId)) {
				if (dsa.isRelation()) {
					if (dsa.isRelationListMode()) {
						handleRDAreaForListModel(dsa, sheet, amountUnitEnum);
					} else {
						handleRDAreaForRCModel(dsa, sheet, amountUnitEnum);
					}
				} else {
					// 多维页签
					handleMDArea(sm, dsa, sheet, amountUnitEnum);
				}
			}
		});
	}

	/**
	 * @Description 关联页签（指标在行头或者列头） 的金额转换
	 * @param dsa
	 * @param sheet void
	 */
	public void handleRDAreaForRCModel(IDataAreaSetting dsa, ISheet sheet, AmountUnitEnum amountUnitEnum) {
		boolean metricInRow = dsa.getRelationAreaInfo().isMetricInRow();
		List<String> metrics = dsa.getRelationAreaInfo().getMetrics();
		Set<String> amountFields = MemberDataTypeHelper.getAmountFields(modelId, dsa.getBizModelNum());
		// The whole area is skipped when none of its configured metrics is an amount field.
		if (amountFields.stream().anyMatch(metrics::contains)) {
			// 参与单位转换的指标
			List<IHeaderInfo> headerInfos = metricInRow ? dsa.getRowHeaders() : dsa.getColHeaders();
			// Only the first header flagged as the metric field is used to map cells to metrics.
			Optional<IHeaderInfo> optional = headerInfos.stream().filter(info -> info.isMetricField()).findFirst();
			if (optional.isPresent()) {
				RangeModel dataRange = new RangeModel(dsa.getAreaRange());
				IHeaderInfo metricHeader = optional.get();
				sheet.iteratorRangeCells(new RangeModel(dsa.getAreaRange()), (cell) -> {
					if (isNeedConversion(cell)) {
						int offset;
						if (metricInRow) {
							// The offset is the cell's position inside the area along the metric
							// axis. For example, an area starting at row 5 with the cell in row 8
							// gives offset 3, the fourth header object. The header must hold one
							// object per data row or column.
							offset = cell.getRow() - dataRange.getY_start();
						} else {
							offset = cell.getCol() - dataRange.getX_start();
						}
						IHeaderObject ho = metricHeader.getHeaderObjects().get(offset);
						if (ho != null && amountFields.contains(ho.getNumber())) {
							// 参与金额转换的指标
							updateVal(cell, amountUnitEnum);
						}
					}
				});
			}
		}
	}

	/**
	 * @Description 关联清单的金额转换
	 * @param dsa
	 * @param sheet
	 * @param amountUnitEnum void
	 */
	public void handleRDAreaForListModel(IDataAreaSetting dsa, ISheet sheet, AmountUnitEnum amountUnitEnum) {
		Set<String> amountFields = MemberDataTypeHelper.getAmountFields(modelId, dsa.getBizModelNum());
		RangeModel dataRange = new RangeModel(dsa.getAreaRange());
		List<IHeaderInfo> colHeaders = dsa.getColHeaders();
		// Header i maps to sheet column X_start + i. For example, X_start 2 and i 3 convert column
		// 5 from Y_start to Y_end.
		for (int i = 0; i < colHeaders.size(); i++) {
			IHeaderInfo headerInfo = colHeaders.get(i);
			if (headerInfo.isRelationField() && amountFields.contains(headerInfo.getNumber())) {
				sheet.iteratorRangeCells(dataRange.getY_start(), dataRange.getY_end(), dataRange.getX_start() + i,
						dataRange.getX_start() + i, (cell) -> {
							if (isNeedConversion(cell)) {
								updateVal(cell, amountUnitEnum);
							}
						});
			}
		}
	}

	/**
	 * @Description 单元格是否需要转换
	 * @param cell
	 * @return boolean
	 */
	public boolean isNeedConversion(Cell cell) {
		// Null cells, cells without a value and cells marked as no-permission are never converted.
		return cell != null && cell.getValue() != null && !CellUserObjectHelper.isNoPermCell(cell);
	}

	/**
	 * @Description 多维页签转换
	 * @param sm
	 * @param dsa
	 * @param sheet
	 * @param amountUnitEnum void
	 */
	public void handleMDArea(ISheetManager sm, IDataAreaSetting dsa, ISheet sheet, AmountUnitEnum amountUnitEnum) {
		// 待查询的 维度:成员 组合
		Map<String, SimpleDimMember> pvMap = TranNumberHelper.getOrignalPageDimMemMap(sm, dsa);
		// 数据转换
		List<String> dimPrioritys = MemberDataTypeHelper.getDimPrioritys(modelId, dsa.getBizModelNum());
		// This map is reused for every cell in the area. Page members are put first, and each
		// cell's cross members are then put over them, so a cell's own member wins for the same
		// dimension.
		Map<String, String> pvMemMap = new HashMap<>(16);
		// Only dimensions listed in dimPrioritys are copied. Members of any other dimension are
		// ignored when the data type is resolved.
		collectDimMemMap(dimPrioritys, pvMap, pvMemMap);
		sheet.iteratorRangeCells(new RangeModel(dsa.getAreaRange()), (cell) -> {
			if (isNeedConversion(cell)) {
				Map<String, SimpleDimMember> crossDimMemMap = TranNumberHelper.getOrignalCrossDimMemMap(dsa,
						cell.getRow(), cell.getCol());
				// Cells with no cross-dimension members are skipped.
				if (MapUtils.isNotEmpty(crossDimMemMap)) {
					collectDimMemMap(dimPrioritys, crossDimMemMap, pvMemMap);
					MemberDataTypeEnum cellDataType = MemberDataTypeHelper.getCellDataType(modelId, pvMemMap,
							dsa.getBizModelNum());
					// Only cells resolved as CURRENCY or DEFAULT are scaled. All other data types
					// keep their value.
					if (MemberDataTypeEnum.CURRENCY == cellDataType || MemberDataTypeEnum.DEFAULT == cellDataType) {
						// 金额单位转换
						updateVal(cell, amountUnitEnum);
					}
				}
			}
		});
	}

	/**
	 * @Description 单元格金额转换
	 * @param cell
	 * @param amountUnitEnum void
	 */
	public void updateVal(Cell cell, AmountUnitEnum amountUnitEnum) {
		Variant value = cell.getVariant();
		// The divisor is ten to the power of the unit code. For example, code 4 gives 10000, so
		// 123450000 becomes 12345.
		Variant right = Variant.getTenPow(amountUnitEnum.getCode());
		// Non-numeric values pass through without division.
		Variant newData = value.isNumber() ? (new Variant(value)).divide(right) : value;
		// Trailing zeros are stripped, so 12345.0000 is shown as 12345.
		Object displayVal = newData.toBigDecimal().stripTrailingZeros();
		cell.setChangeVal(false);
		easyInvoker.updataValue(cell.getRow(), cell.getCol(), displayVal);
	}

	/**
	 * @Description 汇总维度成员
	 * @param dimPrioritys
	 * @param map
	 * @param memMap void
	 */
	public void collectDimMemMap(List<String> dimPrioritys, Map<String, SimpleDimMember> map,
			Map<String, String> memMap) {
		dimPrioritys.forEach((dim) -> {
			SimpleDimMember sdm = map.get(dim);
			if (sdm != null) {
				memMap.put(dim, sdm.getNumber());
			}
		});
	}

	/**
	* @Description 保存单位设置
	* @param amountUnitVal
	* @param pageCache void
	*/
	public void updateAmountUnit(int amountUnitVal, IPageCache pageCache) {
		// The unit code is kept as a string, and getAmountUnit parses it back.
		pageCache.put(getAmountUnitCacheKey(pageCache), amountUnitVal + "");
	}

	/**
	* @Description 获取存储最后一次金额单位的key
	* @param pageCache
	* @return String
	*/
	public String getAmountUnitCacheKey(IPageCache pageCache) {
		return PagingService.getUniqueKey(pageCache, "updateAmountUnit");
	}

	/**
	* @Description 清除当前页签记录的单位
	* @param pageCache
	* @param tabKey void
	*/
	public static void clearAmountUnitCache(IPageCache pageCache, String tabKey) {
		// This clears only the entry whose key equals "tabKey|updateAmountUnit". It has to match
		// what getAmountUnitCacheKey produces for that tab to clear the remembered unit.
		pageCache.remove(String.join("|", tabKey, "updateAmountUnit"));
	}

	/**
	* @Description 获取 上一次设置的单位
	* @param pageCache
	* @param defaultUnit
	* @return int
	*/
	public int getAmountUnit(IPageCache pageCache, int defaultUnit) {
		// A missing or unparseable cache value yields defaultUnit. For example, "abc" throws
		// NumberFormatException, which is swallowed here.
		int unit = defaultUnit;
		try {
			String cache = pageCache.get(getAmountUnitCacheKey(pageCache));
			if (cache != null) {
				unit = Integer.parseInt(cache);
			}
		} catch (Exception e) {
			// 缓存值无效时使用默认单位
		}
		return unit;
	}

	/**
	* @Description 获取上一次选择的单位 没有则读取sheet中设置的单位
	* @param pageCache
	* @return AmountUnitEnum
	*/
	public AmountUnitEnum getAmountUnitEnum(IPageCache pageCache) {
		// Here -1 means nothing is remembered, so the unit is read from the sheet's own style
		// setting.
		int reportUnit = getAmountUnit(pageCache, -1);
		if (reportUnit == -1) {
			reportUnit = SpreadStyleHelper.getAmountUnit(getSheet());
		}
		return AmountUnitEnum.getAmountUnitEnum(reportUnit);
	}

	/**
	 * @Description 当前是元
	 * @param pageCache
	 * @param isShowTips
	 * @return boolean
	 */
	public boolean isYuan(IPageCache pageCache, boolean isShowTips) {
		// This works as a save gate. The tip is shown only when the current unit is not yuan, a
		// tip was requested and a view exists.
		boolean isYuan = getAmountUnitEnum(pageCache) == AmountUnitEnum.YUAN;
		if (!isYuan && isShowTips && formView != null) {
			formView.showTipNotification(ResManager.loadKDString("请先切换到元表再保存。",
					"AmountUnitConversionService_0", "epm-emr-business", new Object[0]));
		}
		return isYuan;
	}
}
