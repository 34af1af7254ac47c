/*
 * Holds what one exported sheet needs: the report id, business domain id, export context, sheet
 * name, template log, full cell count, template base information and two maps of dimension
 * members. Template id and group id are read from the template tuple held by TemplateBaseInfo.
 * getAllPageDimMemberMap merges the record and page member maps into one new map.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * 导出一个报表需要的参数值
 * 一个sheet的对应信息
 */
public class OneReportSheetVO implements Serializable {


	private static final long serialVersionUID = 7307952733025810807L;

	/**
	 * 主维度
	 */
	private Map<String, ReportRecordDimMember> recordDimMemberMap;

	private long reportId;

	private long bizDomainId;

	private ExportContext exportContext;

	private String sheetName;

	/**
	 * 模板log
	 */
	private String log;

	/**
	 * 全量单元格数量
	 */
	private int allCellSize;

	private TemplateBaseInfo templateBaseInfo;

	/**
	 * 分页的成员（内容维度+页面维度）
	 */
	private Map<String, ReportRecordDimMember> pageDimMemberMap;

	public Map<String, ReportRecordDimMember> getRecordDimMemberMap() {
		return recordDimMemberMap;
	}

	public void setRecordDimMemberMap(Map<String, ReportRecordDimMember> recordDimMemberMap) {
		this.recordDimMemberMap = recordDimMemberMap;
	}

	public Map<String, ReportRecordDimMember> getPageDimMemberMap() {
		return pageDimMemberMap;
	}

	public void setPageDimMemberMap(Map<String, ReportRecordDimMember> pageDimMemberMap) {
		this.pageDimMemberMap = pageDimMemberMap;
	}

	/**
	 * Unlike TemplateBaseInfo.getTemplateId, this has no 0 fallback. templateBaseInfo and its
	 * tuple must be set before calling, or a NullPointerException follows.
	 */
	public long getTemplateId() {
		return getTemplateInfo().p2;
	}

	/**
	 * Reads the third tuple element, not the ExportTemplateVO group id that
	 * TemplateBaseInfo.getTemplateGroupId returns.
	 */
	public long getTemplateGroupId() {
		return getTemplateInfo().p3;
	}

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public ExportContext getExportContext() {
		return exportContext;
	}

	public void setExportContext(ExportContext exportContext) {
		this.exportContext = exportContext;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public long getBizDomainId() {
		return bizDomainId;
	}

	public void setBizDomainId(long bizDomainId) {
		this.bizDomainId = bizDomainId;
	}

	public Tuple<String, Long, Long> getTemplateInfo() {
		return templateBaseInfo.getTemplateInfo();
	}


	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}


	public TemplateBaseInfo getTemplateBaseInfo() {
		return templateBaseInfo;
	}

	public void setTemplateBaseInfo(TemplateBaseInfo templateBaseInfo) {
		this.templateBaseInfo = templateBaseInfo;
	}

	public int getAllCellSize() {
		return allCellSize;
	}

	public void setAllCellSize(int allCellSize) {
		this.allCellSize = allCellSize;
	}

	/**
	 * recordDimMemberMap must be non-null, because the HashMap copy constructor rejects null. Page
	 * members overwrite record members on the same key: record {A:a1, B:b1} and page {B:b2, C:c1}
	 * give {A:a1, B:b2, C:c1}. The result is a new map, so changing it leaves both fields
	 * untouched. The member objects themselves are shared.
	 */
	public Map<String, ReportRecordDimMember> getAllPageDimMemberMap() {
		Map<String,ReportRecordDimMember> allPageDimMemberMap = new HashMap<>(this.getRecordDimMemberMap());
		if(MapUtils.isNotEmpty(this.getPageDimMemberMap())) {
			allPageDimMemberMap.putAll(this.getPageDimMemberMap());
		}
		return allPageDimMemberMap;
	}
}
