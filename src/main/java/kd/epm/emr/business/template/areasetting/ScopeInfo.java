/*
 * Holds the settings of one template range: text field scopes, the row/column dimension entry, a
 * float flag with its offset, a metric number and the metric infos. Field scopes start as an empty
 * list that is only appended to, and getFieldScope reads its first entry. Metric infos are created
 * on first use through getMetricInfos, which addMetricInfo also goes through.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.epbs.common.util.CollectionUtils;

public class ScopeInfo implements IScopeInfo, Serializable {

	private static final long serialVersionUID = -4946167387589166310L;

	/**
	 * 文本字段范围信息
	 */
	private List<FieldScope> fieldScopes = new ArrayList<>(16);

	/**
	 * 行列区域维度及成员
	 */
	private IRowColDimensionEntry rcDimEntry;

	private boolean isFloat;

	/**
	 * 指标名称
	 */
	private String number;

	/**
	 * 一个范围内若有多指标，则所有指标信息在此
	 */
	private List<MetricInfo> metricInfos;

	private int float_offset;

	@Override
	public boolean isFloat() {
		return isFloat;
	}

	@Override
	public void setFloat(boolean isFloat) {
		this.isFloat = isFloat;
	}

	@Override
	public FieldScope getFieldScope() {
		// Only the first scope is returned, and an empty list gives null rather than an exception.
		if (CollectionUtils.isNotEmpty(fieldScopes)) {
			return fieldScopes.get(0);
		}
		return null;
	}

	@Override
	public List<FieldScope> getFieldScopes() {
		// Returns the held list itself, so changes made by a caller are seen by getFieldScope and
		// addFieldScope.
		return fieldScopes;
	}

	@Override
	public void addFieldScope(FieldScope fieldScope) {
		fieldScopes.add(fieldScope);
	}

	@Override
	public IRowColDimensionEntry getRowColDimensionEntry() {
		return rcDimEntry;
	}

	@Override
	public void setRowColDimensionEntry(IRowColDimensionEntry rowColDimensionEntry) {
		this.rcDimEntry = rowColDimensionEntry;
	}

	@Override
	public int getFloat_offset() {
		return float_offset;
	}

	@Override
	public void setFloat_offset(int float_offset) {
		this.float_offset = float_offset;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public List<MetricInfo> getMetricInfos() {
		// Created on demand, so this getter never returns null, even after setMetricInfos(null).
		if (null == metricInfos) {
			metricInfos = new ArrayList<MetricInfo>(16);
		}
		return metricInfos;
	}

	@Override
	public void setMetricInfos(List<MetricInfo> metricInfos) {
		this.metricInfos = metricInfos;
	}

	@Override
	public void addMetricInfo(MetricInfo metricInfo) {
		// Going through the getter lets adding work before any list was set.
		getMetricInfos().add(metricInfo);
	}
}
