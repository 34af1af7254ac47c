/*
 * Describes one template chosen for export: its template group id, an optional custom number and
 * name, and its page dimension entries.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;

public class ExportTemplateVO implements Serializable {

	private static final long serialVersionUID = 4171404872096301657L;

	private long  templateGroupId;

	/**
	 * TemplateBaseInfo.getNumber uses this value in place of the template number whenever it is
	 * not blank. TemplateBaseInfo.getName uses customName the same way when its text is not blank.
	 */
	private String customNum;

	private ILocaleString customName;

	private List<IPageDimensionEntry> pageDimensionEntries;

	public long getTemplateGroupId() {
		return templateGroupId;
	}

	public void setTemplateGroupId(long templateGroupId) {
		this.templateGroupId = templateGroupId;
	}

	public String getCustomNum() {
		return customNum;
	}

	public void setCustomNum(String customNum) {
		this.customNum = customNum;
	}

	public ILocaleString getCustomName() {
		return customName;
	}

	public void setCustomName(ILocaleString customName) {
		this.customName = customName;
	}

	public List<IPageDimensionEntry> getPageDimensionEntries() {
		return pageDimensionEntries;
	}

	public void setPageDimensionEntries(List<IPageDimensionEntry> pageDimensionEntries) {
		this.pageDimensionEntries = pageDimensionEntries;
	}
}
