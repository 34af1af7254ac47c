/*
 * Describes how a row or column insert or delete touches one template data area. The area is
 * either a float area, given by an IFloatInfo, or a relation area with no float info. The
 * constructor turns the RowColExcuteEnum into the isRow and isAdd flags. setRowOrCols stores the
 * affected row or column numbers and computes whether any of them hits the first or last row or
 * column of the data area and of the float area. Both results are cached once computed and never
 * reset.
 */
package kd.epm.emr.business.report.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.epbs.common.util.RangeModel;

public class MatchFloatOrRelationAreaInfo implements Serializable {

	private static final long serialVersionUID = -6811074892880394465L;

	private IDataAreaSetting areaSetting;// 数据区域设置
	private IFloatInfo floatInfo;// 动态区域或者动态扩展区域
	// 是否为关联区域(未指定浮动信息)
	private boolean isRelation = false;
	// 存放行或列转换前后的数值
	private List<Integer> rowOrCols;
	// 是否为行操作; 是否为插入操作(否则为删除)
	private boolean isRow, isAdd;
	// 指定行列的动态区域或动态扩展区域,转换前或转换后行列是否为动态区域或动态扩展区域的首尾行列
	private Boolean isDStartOrEnd, isFStartOrEnd;

	public MatchFloatOrRelationAreaInfo(IDataAreaSetting areaSetting, IFloatInfo floatInfo,
			RowColExcuteEnum rowColExcuteEnum) {
		this.areaSetting = areaSetting;
		this.floatInfo = floatInfo;
		initRowColExcuteEnum(rowColExcuteEnum);
	}

	public MatchFloatOrRelationAreaInfo(IDataAreaSetting areaSetting, RowColExcuteEnum rowColExcuteEnum) {
		this.areaSetting = areaSetting;
		this.isRelation = true;
		initRowColExcuteEnum(rowColExcuteEnum);
	}

	/**
	 * Any other enum value leaves both flags false, which reads the same as deleting a column.
	 */
	private final void initRowColExcuteEnum(RowColExcuteEnum rowColExcuteEnum) {
		switch (rowColExcuteEnum) {
		case INSERTROW:
			isRow = true;
			isAdd = true;
			break;
		case DELETEROW:
			isRow = true;
			isAdd = false;
			break;
		case INSERTCOL:
			isRow = false;
			isAdd = true;
			break;
		case DELETECOL:
			isRow = false;
			isAdd = false;
			break;

		default:
			break;
		}
	}

	public IDataAreaSetting getAreaSetting() {
		return areaSetting;
	}

	public IFloatInfo getFloatInfo() {
		return floatInfo;
	}

	public boolean isRelation() {
		return isRelation;
	}

	/**
	 * Hands out the live list, created empty on first use; adding to it after the flags are cached
	 * does not recompute them.
	 */
	public List<Integer> getRowOrCols() {
		if (null == rowOrCols) {
			rowOrCols = new ArrayList<Integer>();
		}
		return rowOrCols;
	}

	public void setRowOrCols(List<Integer> rowOrCols) {
		this.rowOrCols = rowOrCols;
		// Computing here fixes both flags from this list; if they were computed before, this call
		// leaves the old results.
		intStartOrEnd();
	}

	public boolean isRow() {
		return isRow;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void intStartOrEnd() {
		getDStartOrEnd();
		getFStartOrEnd();
	}

	/**
	 * Row operations compare with the Y bounds of the area range, column operations with the X
	 * bounds; for rows 3 to 10, a list holding 10 gives true, one holding only 5 gives false.
	 */
	public Boolean getDStartOrEnd() {
		if (isDStartOrEnd == null) {
			RangeModel rangeModel = new RangeModel(getAreaSetting().getAreaRange());
			if (isRow()) {
				isDStartOrEnd = getRowOrCols().contains(rangeModel.getY_start())
						|| getRowOrCols().contains(rangeModel.getY_end());
			} else {
				isDStartOrEnd = getRowOrCols().contains(rangeModel.getX_start())
						|| getRowOrCols().contains(rangeModel.getX_end());
			}
		}
		return isDStartOrEnd;
	}

	/**
	 * A relation area has no float info, so false is returned each time and nothing is cached.
	 */
	public Boolean getFStartOrEnd() {
		if (getFloatInfo() == null)
			return false;
		if (isFStartOrEnd == null) {
			// The float area's start and end, built from the area setting and float info, are
			// compared directly with the stored numbers.
			QuickFloatBean qfb = new QuickFloatBean(getAreaSetting(), getFloatInfo());
			isFStartOrEnd = getRowOrCols().contains(qfb.getStart()) || getRowOrCols().contains(qfb.getEnd());
		}
		return isFStartOrEnd;
	}
}
