/*
 * Carries the full input of a report export: the export scheme's name, description and access
 * control, the page dimension entries, the export context, the chosen templates, the file and
 * sheet naming settings, a list of report statuses and the list of files to produce. Two getters
 * fill in a default when their field is null. The rest return the field as stored.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.enums.ExportSchemeAccessControlEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.epbs.common.util.ISupportGZip;

/**
 * 报表导出参数
 * 导出参数含模板组分组展示参数/模板维度选项，树中维度成员等相关信息
 */
public class ReportExportParamVO implements Serializable, ISupportGZip {

	private static final long serialVersionUID = 8732017963700279703L;
	/**
	 * 导出方案名称
	 */
	private ILocaleString exportSchemeName;

	/**
	 * 导出方案描述
	 */
	private ILocaleString exportSchemeDesc;

	private ExportSchemeAccessControlEnum accessControlEnum;

	/**
	 * 维度
	 */
	private List<IPageDimensionEntry> pageDimensionEntries;

	private ExportContext exportContext;

	private List<ExportTemplateVO> exportTemplateList;

	/**
	 * 文件命名
	 */
	private ExportFileSettingVO exportFileSettingVO;

	private List<ReportStatusEnum> reportStatusEnums;

	/**
	 * 文件集
	 */
	private List<OneFileVO> oneFileVOList;

	public ILocaleString getExportSchemeName() {
		return exportSchemeName;
	}

	public void setExportSchemeName(ILocaleString exportSchemeName) {
		this.exportSchemeName = exportSchemeName;
	}

	public ILocaleString getExportSchemeDesc() {
		return exportSchemeDesc;
	}

	public void setExportSchemeDesc(ILocaleString exportSchemeDesc) {
		this.exportSchemeDesc = exportSchemeDesc;
	}

	public ExportSchemeAccessControlEnum getAccessControlEnum() {
		return accessControlEnum;
	}

	public void setAccessControlEnum(ExportSchemeAccessControlEnum accessControlEnum) {
		this.accessControlEnum = accessControlEnum;
	}

	public List<IPageDimensionEntry> getPageDimensionEntries() {
		return pageDimensionEntries;
	}

	public void setPageDimensionEntries(List<IPageDimensionEntry> pageDimensionEntries) {
		this.pageDimensionEntries = pageDimensionEntries;
	}

	public ExportContext getExportContext() {
		return exportContext;
	}

	public void setExportContext(ExportContext exportContext) {
		this.exportContext = exportContext;
	}

	public List<ExportTemplateVO> getExportTemplateList() {
		// A null list is answered with Collections.emptyList(), which is not stored and cannot be
		// modified. Adding to the returned list works only after a list has been set.
		return exportTemplateList == null ? Collections.emptyList() : exportTemplateList;
	}

	public void setExportTemplateList(List<ExportTemplateVO> exportTemplateList) {
		this.exportTemplateList = exportTemplateList;
	}


	public ExportFileSettingVO getExportFileSettingVO() {
		return exportFileSettingVO;
	}

	public void setExportFileSettingVO(ExportFileSettingVO exportFileSettingVO) {
		this.exportFileSettingVO = exportFileSettingVO;
	}

	public List<ReportStatusEnum> getReportStatusEnums() {
		// A null field is replaced by ReportStatusEnum.getAllReportStatusEnum() and kept, so later
		// reads return that same list. Setting null brings the default back on the next read.
		if (reportStatusEnums == null ) {
			reportStatusEnums = ReportStatusEnum.getAllReportStatusEnum();
		}
		return reportStatusEnums;
	}

	public void setReportStatusEnums(List<ReportStatusEnum> reportStatusEnums) {
		this.reportStatusEnums = reportStatusEnums;
	}

	/**
	 * There is no default here: this returns null until setOneFileVOList is called.
	 */
	public List<OneFileVO> getOneFileVOList() {
		return oneFileVOList;
	}

	public void setOneFileVOList(List<OneFileVO> oneFileVOList) {
		this.oneFileVOList = oneFileVOList;
	}
}
