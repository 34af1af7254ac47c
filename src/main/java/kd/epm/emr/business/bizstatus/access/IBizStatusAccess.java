/*
 * Contract for one business-status check. quickCheck judges the page as a whole, and
 * beforeCheckSingle and checkSingle handle one row's dimension members. getStatusCode,
 * getStatusResult, getMatchKey and getSpecialColor expose the outcome to callers.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.template.Tuple;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * 业务状态检查
 */
public interface IBizStatusAccess extends DimMemberConstant{

	/**
	 * 快速检查(检查页面整体状态)
	 */
	void quickCheck();

	void setQueryInfo(QueryParmInfo queryInfo);

	/**
	 * 单行检查前的处理
	 * @param rowMem
	 */
	void beforeCheckSingle(Map<String, SimpleDimMember> rowMem);

	/**
	 * 单行检查
	 * @param rowMem
	 * @return 
	 */
	boolean checkSingle(Map<String, SimpleDimMember> rowMem);

	/**
	 * 获取匹配key
	 * @return
	 */
	List<Tuple<String, String>> getMatchKey();
	/**
	 * 制定需要特殊处理的单元格的批注
	 * @return
	 */
	Map<String,String> getSpecialColor();
	/**
	 * Code naming the check kind; each implementation shown returns a
	 * BizStatusAccessFactory.StatusCodeEnum code.
	 */
	int getStatusCode();
	/**
	 * 移除当前检查
	 */
	public void remove();

	StatusResult getStatusResult(String memJson, String messageFormat,boolean isBatch);

	EpbsModelCache getModelCache();
}
