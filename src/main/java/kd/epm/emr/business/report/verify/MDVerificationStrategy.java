/*
 * Checks a multi-dimensional data area before saving, on top of the base strategy's checks.
 * execute runs the base checks, then the float checks for floating areas, and only when these give
 * no message the per-cell value check. The per-cell check also writes converted values back into
 * the sheet. Each check returns at the first failing float or cell.
 */
package kd.epm.emr.business.report.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.model.BlockFloatInfo;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 一般多维度体校验
 */
public class MDVerificationStrategy extends DefaultVerificationStrategy {

	public MDVerificationStrategy(ReportContext ctx, ISheetManager sm, IDataAreaSetting dsa, boolean isClearData) {
		super(ctx, sm, dsa, isClearData);
	}

	@Override
	public VerifyResult execute() {
		VerifyResult vr = super.execute();

		// When the area floats in either direction, the float check's result takes the place of
		// the base result.
		if (getDsa().hasFloat(true) || getDsa().hasFloat(false)) {
			vr = verifyDimFloatData(getSm(), getDsa());
		}
		// Cell values are only checked and rewritten when no earlier message was found.
		if (vr.isEmpty()) {
			vr = verifyMDData(getSm(), getDsa());
		}
		return vr;
	}
	
	public VerifyResult verifyDimFloatData(ISheetManager sm, IDataAreaSetting m) {
		VerifyResult verifyResult = new VerifyResult();
		for (IFloatInfo f : m.getFloatInfos()) {
			// 快速剔除合规数据区域
			VerifyResult result = FloatLogicHelper.verifyFloatRC(sm, m, f);
			if (!result.isEmpty()) {
				return result;
			}
			// 校验科目组等浮动下，固定基础维度组合是否出现不符合的数据区域，不允许保存
			this.verifyBlockFloatData(verifyResult, m, f);
			// verifyResult is shared across float infos, so the loop ends at the first float that
			// added a message.
			if (!verifyResult.isEmpty()) {
				break;
			}
		}
		return verifyResult;
	}

	/**
	 * Adds one message listing every float row or column whose fixed-dimension members are not
	 * among the template's input combinations. It does nothing without a block float or without
	 * such combinations.
	 */
	public void verifyBlockFloatData(VerifyResult verifyResult, IDataAreaSetting dsa, IFloatInfo floatInfo) {
		BlockFloatInfo blockFloatInfo = BlockFloatInfo.getBlockFloatInfo(getContext().getAreaContext(), floatInfo);
		List<Integer> rows = new ArrayList<>(16);
		if (blockFloatInfo.hasBlockFloat() && CollectionUtils.isNotEmpty(blockFloatInfo.getInputFixDimMems())) {
			// 做快速浮动
			QuickFloatBean qfb = new QuickFloatBean(dsa, floatInfo);
			// offset advances by one with i, so row or column i reads the header members at its
			// own position.
			int offset = qfb.getSOffset();
			Map<String, IHeaderObject> memMap = new HashMap<>(16);
			List<Object> mems = new ArrayList<>(16);
			for (int i = qfb.getStart(); i <= qfb.getEnd(); i++) {
				memMap.clear();
				ReportMDDataHelper.fillHeaderObject(qfb.getHeaderInfos(), offset, memMap);
				// Only rows or columns with more header members than fixed dimensions are checked;
				// empty ones are never reported.
				if (MapUtils.isNotEmpty(memMap) && memMap.size() > blockFloatInfo.getFixDims().size()) {
					mems.clear();
					// 获取固定维度的成员
					blockFloatInfo.getFixDims().forEach(s -> {
						IHeaderObject ho = memMap.get(s);
						if (ho != null && StringUtils.isNotEmpty(ho.getNumber())) {
							mems.add(ho.getNumber());
						}
					});
					// mems follows the order of getFixDims and leaves out missing or empty
					// numbers, and it is looked up as a whole list. For example, fixed dims [A, B]
					// with members a1 and b1 give [a1, b1], which is reported when only [a1, b2]
					// is allowed.
					if (!blockFloatInfo.getInputFixDimMems().contains(mems)) {
						rows.add(i);
					}
				}
				offset++;
			}
			
			if (CollectionUtils.isNotEmpty(rows)) {
				// The collected indexes go through spiltToExcelIndex, with a flag telling whether
				// they are rows, and are reported with the area range.
				verifyResult.addVerifyMsg(ResManager.loadKDString("数据区域【%1$s】中%2$s的固定成员组合非报表模板设置的范围内组合，不允许保存。", "MDDataHandlerServiceImpl_0", "epm-emr-formplugin",
						dsa.getAreaRange(), ExcelUtils.spiltToExcelIndex(rows,
								FloatTypeEnum.ROW == floatInfo.getFloatType()).toString()));
			}
		}
	}
	
	
	/**
	 * 校验多维度数据单元格的数值是否超过限制，并更新枚举单元格的值
	 */
	public VerifyResult verifyMDData(ISheetManager sm, IDataAreaSetting m) {
		RangeModel dataRange = new RangeModel(m.getAreaRange());
		ISheet sheet = sm.getSheet();

		VerifyResult vr = new VerifyResult();
		BizModelMemberServiceHelper serviceHelper = new BizModelMemberServiceHelper(getContext().getModelId(), m.getBizModelNum());
		Cell cell;
		for (int r = dataRange.getY_start(); r <= dataRange.getY_end(); r++) {
			// The row header filter gets a fresh empty map, and when it rejects, the whole row is
			// skipped.
			if (!ReportMDDataHelper.filterIHeaderInfo(m.getRowHeaders(), new HashMap<>())) {
				continue;
			}
			
			for (int c = dataRange.getX_start(); c <= dataRange.getX_end(); c++) {
					CellInfo cellInfo = new CellInfo(r, c, sm, getContext(), true);
					if (!cellInfo.isMDCell()) {
						continue;
					}
					
					Map<String, String> rowColDimMemMap = cellInfo.getAllDimMemMap();
					if (!MapUtils.isNotEmpty(rowColDimMemMap)) {
						continue;
					}
					cell = sheet.getCell(r, c, false);
					// Absent or empty cells are skipped, so only entered values are converted.
					if (cell == null || cell.getValue() == null) {
						continue;
					}
					// 获取单元格属于的基础数据类型
					MemberDataType memberDataType = serviceHelper.getMemberDataType(rowColDimMemMap);
					Object valve;
					try {
						// The pair holds the value converted for the member data type and whether
						// it lies within the limit. The first cell out of limit, or whose
						// conversion throws, ends the check with one message.
						Pair<Object, Boolean> pair = SpreadDataModelUtil.adjustMDValveFromCell(getContext().getModelId(), memberDataType, cell.getValue(), r, c);
						if (!pair.p2) {
							vr.addVerifyMsg(ResManager.loadKDString("超过限制数值【%s】。", "MDDataHandlerServiceImpl_5", "epm-emr-formplugin", cell.getValue()));
							return vr;
						}
						valve = pair.p1;
					} catch (Exception e) {
						vr.addVerifyMsg(e.getMessage());
						return vr;
					}
					// Writing the converted value back means a passing check can change the
					// sheet's contents.
					CellUserObjectHelper.updateEnumCellVal(cell, valve, cell::setValue);
				}
		}
		return vr;
	}

	@Override
	public DataVerifyResult verifyUpdateValues(List<Map<String, Object>> cellValues, boolean isNeedModify) {
		// The base result is handed to the cross-cell check, which builds the final result.
		DataVerifyResult result = super.verifyUpdateValues(cellValues, isNeedModify);
		return getCrossCellDataVerifyResult(cellValues, isNeedModify, result);
	}

}
