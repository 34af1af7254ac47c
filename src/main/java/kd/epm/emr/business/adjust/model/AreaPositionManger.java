/*
 * Maps the task column keys found in the sheet's header row to column positions, and finds the
 * data rows that hold content, caching both results until they are reset. The first column lookup
 * triggers createOrGetColmunMap, which scans row 0 once and fills colmunMap by key and
 * colmunIndexMap by column with the same Colmun objects. Row detection reads those columns for
 * rows 1 to the sheet's maximum row and caches the result in effectiveRowList. clear and the reset
 * methods drop the caches, so the next call rescans the sheet.
 */
package kd.epm.emr.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.util.StringUtils;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 区域信息管理器，该区域信息基于模板区域进行创建
 */
public class AreaPositionManger {

	private ISheetManager spreadManager;

	// 列相关信息,key:区域任务列key,value:列信息
	private final Map<String, Colmun> colmunMap = new LinkedHashMap<>();
	// 保存下单元格ColNum，避免每次要循环查列号
	private final Map<Integer, Colmun> colmunIndexMap = new LinkedHashMap<>();
	/**
	 * A null value means the rows have not been computed yet; resetEffectiveRowList sets it back
	 * to null to force a rescan.
	 */
	private List<Integer> effectiveRowList;

	public AreaPositionManger(ISheetManager spreadManager) {
		this.spreadManager = spreadManager;
	}

	public void clear() {
		resetColmun();
		resetEffectiveRowList();
	}

	public void resetColmun() {
		colmunMap.clear();
		colmunIndexMap.clear();
	}

	public void resetEffectiveRowList() {
		effectiveRowList = null;
	}

	public void createOrGetColmunMap() {
		// The scan runs only while the map is empty, so a header row without any "entitysign" cell
		// makes every lookup rescan.
		if (colmunMap.isEmpty()) {
			int maxCol = this.getEffectSheet().getMaxColumnCount();
			this.getEffectSheet().iteratorRangeCells(0, 0, 0, maxCol, cell -> {
				String colKey = (String) cell.getUserObject("entitysign");
				Long dimId = (Long) cell.getUserObject("memId");// 这里是拿的列上面的成员ID
				if (StringUtils.isNotEmpty(colKey)) {
					// If a key repeats, the first cell's dimId is kept, the column is overwritten
					// by the last matching cell, and each of those columns maps to the same
					// Colmun.
					Colmun colmun = colmunMap.computeIfAbsent(colKey, key -> new Colmun(colKey, dimId));
					colmun.setCol(cell.getCol());
					colmunIndexMap.computeIfAbsent(cell.getCol(), col -> colmun);
				}
			});
		}
	}

	/**
	 * 根据区域任务属性键，来获取区域任务列信息
	 *
	 * @param sign 区域任务键
	 * @return 列信息
	 */
	public Colmun getColmunBySign(String sign) {
		createOrGetColmunMap();
		return colmunMap.get(sign);
	}

	/**
	 * 根据列号，来获取对应的区域列信息
	 *
	 * @param col 列号
	 * @return 获取查找处列信息
	 */
	public Colmun getColmunByCol(Integer col) {
		createOrGetColmunMap();
		return colmunIndexMap.get(col);
	}

	/**
	 * 根据区域任务属性键，来获取区域任务列号
	 *
	 * @param sign 区域任务键
	 * @return 列号
	 */
	public Integer getColIndexBySign(String sign) {
		Colmun colmun = this.getColmunBySign(sign);
		return colmun == null ? null : colmun.getCol();
	}

	public Collection<Colmun> getColmunList() {
		createOrGetColmunMap();
		return colmunMap.values();
	}

	public Map<String, Colmun> getColmunMap() {
		createOrGetColmunMap();
		return colmunMap;
	}

	public ISheetManager getSpreadManager() {
		return spreadManager;
	}

	private ISheet getEffectSheet() {
		return getSpreadManager().getSheet();
	}

	/**
	 * This reads colmunIndexMap without building it first, so it returns 0 before the first lookup
	 * or when no task columns exist.
	 */
	public int getCurrentMaxCol() {
		return colmunIndexMap.keySet().stream().max(Integer::compareTo).orElse(0);
	}

	public List<Integer> getEffectiveRowList() {
		if (effectiveRowList == null) {
			effectiveRowList = new ArrayList<>(16);
			// A forced scan is needed here because effectiveRowList is already non-null; without
			// it, forEachEffectiveRow would replay the new empty list.
			forEachEffectiveRow(true, row -> effectiveRowList.add(row));
		}
		return effectiveRowList;
	}

	public void forEachEffectiveRow(final boolean isForce, Consumer<Integer> effectiveRowConsumer) {
		if (effectiveRowConsumer == null) {
			return;
		}
		// Rows start at 1 to skip header row 0. A row counts when any column except groupnum and
		// dseq has content. For a column without a member id that means a non-empty value, and for
		// a dimension column a non-null memId on the cell. Missing cells count as empty.
		if (effectiveRowList == null || isForce) {
			int maxRow = this.getEffectSheet().getMaxRowCount();
			for (int row = 1; row <= maxRow; row++) {
				int finalRow = row;
				if (this.getColmunList().stream().anyMatch(colmun -> {
					// 需要排除一些特定列
					if ("groupnum".equals(colmun.getColKey()) || "dseq".equals(colmun.getColKey())) {
						return false;
					}
					Cell cell = this.getEffectSheet().getCellNotAdd(finalRow, colmun.getCol());
					if (cell == null) {
						return false;
					}
					// 对于维度排除空维度
					if (IDUtils.isNull(colmun.getDimId())) {
						return !isEmptyValue(cell.getValue());
					} else {
						return IDUtils.isNotNull((Long) cell.getUserObject("memId"));
					}
				})) {
					effectiveRowConsumer.accept(row);
				}
			}
		} else {
			// The cached list is replayed without rereading the sheet, so cell edits made since
			// the scan are not seen.
			getEffectiveRowList().forEach(effectiveRowConsumer);
		}
	}

	private boolean isEmptyValue(Object value) {
		if (value == null) {
			return true;
		} else if (value instanceof BigDecimal) {
			// compareTo ignores scale, so 0.00 also counts as empty.
			return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
		}
		return StringUtils.isEmpty(value.toString());
	}

}
