package kd.epm.emr.common.report.constant;

/** Constants shared by report services. */
public interface IReportConstant {
}
