/*
 * Carries the settings of one report export run as a serializable bean: model, export scheme and
 * report scheme ids, output file format, packaging flag, amount unit, scale, style source, export
 * type with its main dimension, watermark, floating member display, task id and report count.
 * Every accessor simply reads or writes one field, with no logic. OneFileVO, OneReportSheetVO and
 * ReportExportParamVO each keep a reference to an ExportContext. A change made through one holder
 * is therefore seen by every holder that points at the same instance.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

public class ExportContext implements Serializable {

	private static final long serialVersionUID = -615306673217341372L;

	/**
	 * The long ids start at 0 and the object references start at null until a setter runs. Nothing
	 * here checks that they were filled in.
	 */
	private long modelId;

	private long exportSchemeId;

	private String exportSchemeNum;
	/**
	 * 取报表方案id
	 */
	private long rptSchemeId;

	private long reportDataId;

	/**
	 * 浮动成员打印方式
	 */
	private FloatMemberDisplayEnum floatMemberDisplayEnum;

	/**
	 * 水印内容
	 */
	private ILocaleString waterMark;

	private FileFormatEnum fileFormat;
	/**
	 * 打包下载
	 */
	private boolean isNeedPackage;
	/**
	 * 金额单位
	 */
	private AmountUnitEnum amountUnitEnum;

	/**
	 * 精度
	 */
	private int scale;

	/**
	 * true使用报表方案样式，false使用默认样式
	 */
	private boolean styleSource;

	/**
	 * 主维度、模板维度
	 */
	private ExportTypeEnum exportTypeEnum;
	/**
	 * 这个可以是报表方案的主维度、模板的内容维度 的标识
	 */
	private String mainDim;

	private long taskId;

	/**
	 * This is a plain int, 0 until setTotalReport is called. No code in this class updates it on
	 * its own.
	 */
	private int totalReport;

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public long getExportSchemeId() {
		return exportSchemeId;
	}

	public void setExportSchemeId(long exportSchemeId) {
		this.exportSchemeId = exportSchemeId;
	}

	public String getExportSchemeNum() {
		return exportSchemeNum;
	}

	public void setExportSchemeNum(String exportSchemeNum) {
		this.exportSchemeNum = exportSchemeNum;
	}

	public long getRptSchemeId() {
		return rptSchemeId;
	}

	public void setRptSchemeId(long rptSchemeId) {
		this.rptSchemeId = rptSchemeId;
	}

	public long getReportDataId() {
		return reportDataId;
	}

	public void setReportDataId(long reportDataId) {
		this.reportDataId = reportDataId;
	}

	public FloatMemberDisplayEnum getFloatMemberDisplayEnum() {
		return floatMemberDisplayEnum;
	}

	public void setFloatMemberDisplayEnum(FloatMemberDisplayEnum floatMemberDisplayEnum) {
		this.floatMemberDisplayEnum = floatMemberDisplayEnum;
	}

	public ILocaleString getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(ILocaleString waterMark) {
		this.waterMark = waterMark;
	}

	public AmountUnitEnum getAmountUnitEnum() {
		return amountUnitEnum;
	}

	public void setAmountUnitEnum(AmountUnitEnum amountUnitEnum) {
		this.amountUnitEnum = amountUnitEnum;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * Stores the scale exactly as given, with no range check. It stays 0 until this is called.
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	public ExportTypeEnum getExportTypeEnum() {
		return exportTypeEnum;
	}

	public void setExportTypeEnum(ExportTypeEnum exportTypeEnum) {
		this.exportTypeEnum = exportTypeEnum;
	}

	public String getMainDim() {
		return mainDim;
	}

	public void setMainDim(String mainDim) {
		this.mainDim = mainDim;
	}

	public FileFormatEnum getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormatEnum fileFormat) {
		this.fileFormat = fileFormat;
	}

	public boolean isNeedPackage() {
		return isNeedPackage;
	}

	/**
	 * The field is named isNeedPackage, but the accessors are isNeedPackage and setNeedPackage.
	 * Bean tools therefore see a property called needPackage.
	 */
	public void setNeedPackage(boolean needPackage) {
		isNeedPackage = needPackage;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public int getTotalReport() {
		return totalReport;
	}

	public void setTotalReport(int totalReport) {
		this.totalReport = totalReport;
	}

	public boolean isStyleSource() {
		return styleSource;
	}

	public void setStyleSource(boolean styleSource) {
		this.styleSource = styleSource;
	}
}
