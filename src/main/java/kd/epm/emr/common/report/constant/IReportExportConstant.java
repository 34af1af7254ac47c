package kd.epm.emr.common.report.constant;

/** Constants shared by report export services. */
public interface IReportExportConstant {
}
