package kd.epm.emr.business.analysis.base;

/**
 * 参数信息
 */
public interface IParamInfo {
}
