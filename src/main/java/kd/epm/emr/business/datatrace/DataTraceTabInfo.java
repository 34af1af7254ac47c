/*
 * Serializable state for one data-trace tab, identified by its key. It stores the sheet manager,
 * the spread JSON, the link parameters, an initialization flag, the show type, the process number,
 * the source entity number and the dimension numbers left out of filtering. The spread JSON is
 * created lazily as an empty sheet the first time it is read, if none was set.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;
import java.util.Set;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.spread.util.DataAndJsonTranslator;
import kd.epm.epbs.common.util.StringUtils;

public class DataTraceTabInfo implements Serializable {

	private static final long serialVersionUID = -5391235697385933710L;

	/**
	 * Used by the tab manager to find, remove and detect duplicate tabs.
	 */
	private String tabKey;
	private String tabName;
	private ISheetManager sm;
	private String spreadJson;
	private DataTraceLinkParams dataTraceLinkParams;
	/**
	 * Marks whether this tab has already been initialized.
	 */
	private boolean isInit; // 是否初始化
	private String showType;
	private String processNumber;
	private String fromEntityNumber;
	/**
	 * 不参与过滤的维度编码集合
	 */
	private Set<String> notFilterNumbers;

	public String getTabKey() {
		return tabKey;
	}

	public void setTabKey(String tabKey) {
		this.tabKey = tabKey;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public ISheetManager getSm() {
		return sm;
	}

	public void setSm(ISheetManager sm) {
		this.sm = sm;
	}
	
	/**
	 * When no JSON is stored (null or blank), builds an empty sheet with max(DEFAULT_ROWCOUNT,
	 * rowCount) rows and max(DEFAULT_COLUMNCOUNT, colCount) columns, so a request below the
	 * defaults still gets the default size. The result is kept in the field, so later calls ignore
	 * their arguments until setSpreadJson replaces it.
	 */
	public String getSpreadJson(int rowCount, int colCount) {
		if(StringUtils.isBlank(spreadJson)){
			 spreadJson= DataAndJsonTranslator.getEmptySpreadJson(Math.max(DataAndJsonTranslator.DEFAULT_ROWCOUNT, rowCount),
					Math.max(DataAndJsonTranslator.DEFAULT_COLUMNCOUNT, colCount),
					0, 0);
		} 

		return spreadJson;
	}

	/**
	 * Setting null or blank makes the next getSpreadJson call build a new empty sheet.
	 */
	public void setSpreadJson(String  spreadJson) {
		this.spreadJson = spreadJson;
	}
	
	public DataTraceLinkParams getDataTraceLinkParams() {
		return dataTraceLinkParams;
	}

	public void setDataTraceLinkParams(DataTraceLinkParams dataTraceLinkParams) {
		this.dataTraceLinkParams = dataTraceLinkParams;
	}

	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public Set<String> getNotFilterNumbers() {
		return notFilterNumbers;
	}

	public void setNotFilterNumbers(Set<String> notFilterNumbers) {
		this.notFilterNumbers = notFilterNumbers;
	}

	public String getProcessNumber() {
		return processNumber;
	}

	public void setProcessNumber(String processNumber) {
		this.processNumber = processNumber;
	}

	public String getFromEntityNumber() {
		return fromEntityNumber;
	}

	public void setFromEntityNumber(String fromEntityNumber) {
		this.fromEntityNumber = fromEntityNumber;
	}
}
