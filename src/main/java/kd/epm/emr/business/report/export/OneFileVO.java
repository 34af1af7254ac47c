/*
 * Gathers what one output file needs: the sheets it holds, the export context, the file name, the
 * dimension members shown in that name and the template base information. Sheets are added one at
 * a time through addOneReportSheetVO. That method goes through the lazy getter, so the list exists
 * before the first add.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.common.template.ReportRecordDimMember;

/**
 * 一个文件所需要参数
 */
public class OneFileVO implements Serializable {

	private static final long serialVersionUID = -2015421478183594110L;

	private List<OneReportSheetVO> oneReportSheetVOList;

	private ExportContext exportContext;

	/**
	 * 文件名
	 */
	private String fileName;

	/**
	 * 文件名-展示维度成员Map
	 */
	private Map<String, ReportRecordDimMember> fileDimMemberMap;

	/**
	 * 文件相关基础信息
	 */
	private TemplateBaseInfo templateBaseInfo;

	public OneFileVO() {
	}

	public OneFileVO(ExportContext exportContext) {
		this.exportContext = exportContext;
	}

	/**
	 * Creates an empty ArrayList on first read when the field is null, including after
	 * setOneReportSheetVOList(null). It returns the live list, so changes made by callers alter
	 * this object.
	 */
	public List<OneReportSheetVO> getOneReportSheetVOList() {
		if (this.oneReportSheetVOList == null) {
			this.oneReportSheetVOList = new ArrayList<>(16);
		}
		return this.oneReportSheetVOList;
	}

	/**
	 * A list passed here is kept as is. If it is unmodifiable, addOneReportSheetVO throws.
	 */
	public void setOneReportSheetVOList(List<OneReportSheetVO> oneReportSheetVOList) {
		this.oneReportSheetVOList = oneReportSheetVOList;
	}

	public void addOneReportSheetVO(OneReportSheetVO oneReportSheetVO) {
		getOneReportSheetVOList().add(oneReportSheetVO);
	}

	public ExportContext getExportContext() {
		return exportContext;
	}

	public void setExportContext(ExportContext exportContext) {
		this.exportContext = exportContext;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Map<String, ReportRecordDimMember> getFileDimMemberMap() {
		return fileDimMemberMap;
	}

	public void setFileDimMemberMap(Map<String, ReportRecordDimMember> fileDimMemberMap) {
		this.fileDimMemberMap = fileDimMemberMap;
	}

	public TemplateBaseInfo getTemplateBaseInfo() {
		return templateBaseInfo;
	}

	public void setTemplateBaseInfo(TemplateBaseInfo templateBaseInfo) {
		this.templateBaseInfo = templateBaseInfo;
	}
}
