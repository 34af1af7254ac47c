/*
 * Pairs a BlockInfo with what is needed to query its data: filters, metric and sum field names,
 * and a map from dimension to member set. The first constructor sets the filters, metrics and sum
 * fields and starts an empty map. The second takes the map from the caller and leaves filter,
 * metrics and sumFields null.
 */
package kd.epm.emr.business.report.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

/***
 *  数据区查询mapping
 *
 */
public class BlockQueryInfo {
	
	private BlockInfo blockInfo;
	
	private List<QFilter> filter;
	
	private List<String> metrics;
	
	private List<String> sumFields;

	/**
	 * Keyed by dimension; each set holds that dimension's members for this block.
	 */
	private Map<String, Set<SimpleDimMember>> dimMemMap;
	
	public BlockQueryInfo(BlockInfo blockInfo,List<QFilter> filter,List<String> metrics,List<String> sumFields) {
		
		this.blockInfo = blockInfo;
		this.filter = filter;
		this.metrics = metrics;
		this.sumFields = sumFields;
		this.dimMemMap = new HashMap<>(16);
	}

	public BlockQueryInfo(BlockInfo blockInfo, Map<String, Set<SimpleDimMember>> dimMemMap) {
		this.blockInfo = blockInfo;
		this.dimMemMap = dimMemMap;
	}

	public BlockInfo getBlockInfo() {
		return blockInfo;
	}

	public void setBlockInfo(BlockInfo blockInfo) {
		this.blockInfo = blockInfo;
	}

	public List<QFilter> getFilter() {
		return filter;
	}

	public void setFilter(List<QFilter> filter) {
		this.filter = filter;
	}

	public List<String> getMetrics() {
		return metrics;
	}

	public void setMetrics(List<String> metrics) {
		this.metrics = metrics;
	}

	public List<String> getSumFields() {
		return sumFields;
	}

	public void setSumFields(List<String> sumFields) {
		this.sumFields = sumFields;
	}

	public Map<String, Set<SimpleDimMember>> getDimMemMap() {
		return dimMemMap;
	}

	public void setDimMemMap(Map<String, Set<SimpleDimMember>> dimMemMap) {
		this.dimMemMap = dimMemMap;
	}
	
}
