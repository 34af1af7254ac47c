/*
 * Wraps an ExportTemplateVO together with a template tuple and a template name. It answers the
 * number, name, id and group id used when exporting that template. Custom values on the
 * ExportTemplateVO win over the tuple and name whenever they are present and not blank.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.util.ISupportGZip;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

public class TemplateBaseInfo implements Serializable, ISupportGZip {


	private static final long serialVersionUID = -4120549273046390313L;

	private ExportTemplateVO exportTemplateVO;

	private Tuple<String,Long,Long> templateInfo;

	private ILocaleString templateName;

	/**
	 * This is the only constructor. The ExportTemplateVO may be null, and then the number and name
	 * getters fall back to the tuple and the template name.
	 */
	public TemplateBaseInfo(ExportTemplateVO exportTemplateVO) {
		this.exportTemplateVO = exportTemplateVO;
	}

	public ExportTemplateVO getExportTemplateVO() {
		return exportTemplateVO;
	}

	public void setExportTemplateVO(ExportTemplateVO exportTemplateVO) {
		this.exportTemplateVO = exportTemplateVO;
	}

	public Tuple<String, Long, Long> getTemplateInfo() {
		return templateInfo;
	}

	public void setTemplateInfo(Tuple<String, Long, Long> templateInfo) {
		this.templateInfo = templateInfo;
	}

	public ILocaleString getTemplateName() {
		return templateName;
	}

	public void setTemplateName(ILocaleString templateName) {
		this.templateName = templateName;
	}

	/**
	 * Example: customNum "  " is blank, so the first element of templateInfo is returned. If there
	 * is no tuple either, the result is null.
	 */
	public String getNumber() {
		if (this.exportTemplateVO!=null && StringUtils.isNotBlank(this.exportTemplateVO.getCustomNum())){
			return this.exportTemplateVO.getCustomNum();
		}else {
			return this.templateInfo != null ? this.templateInfo.p1 : null;
		}
	}

	public String getName() {
		if (this.exportTemplateVO!=null && this.exportTemplateVO.getCustomName()!=null && StringUtils.isNotBlank(this.exportTemplateVO.getCustomName().toString())){
			return this.exportTemplateVO.getCustomName().toString();
		}else {
			return this.templateName != null ? this.templateName.toString() : null;
		}
	}
	public long getTemplateId(){
		return getTemplateInfo() != null ? getTemplateInfo().p2 : 0L;
	}

	public long getTemplateGroupId(){
		return getExportTemplateVO() !=null ? getExportTemplateVO().getTemplateGroupId() : 0L;
	}
}
