/*
 * Holds the inputs for a dataset calculation in one serializable object: the model and business
 * model ids, a top count, a list of field numbers, a map from dimension ids to member lists, and a
 * filter string. The two collections start out empty rather than null, but the setters store
 * whatever they are given, null included.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DatasetCalcInput implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Long modelId;
	
	private Long bizModelId;
	
	/**
	 * As a primitive int, this is 0 whenever setTop was never called.
	 */
	private int top;
	
	// 指标字段
	private List<String> fieldNumbers = new ArrayList<>(1);
	
	// 行列
	private LinkedHashMap<Long, List<MemberDisplayInfo>> dimMemberMap = new LinkedHashMap<>(1);
	
	// 过滤条件
	private String customFilterStr = null;
		
	public Long getModelId() {
		return modelId;
	}
	
	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}
	
	public Long getBizModelId() {
		return bizModelId;
	}
	
	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}
	
	public int getTop() {
		return top;
	}
	
	public void setTop(int top) {
		this.top = top;
	}
	
	public List<String> getFieldNumbers() {
		return fieldNumbers;
	}
	
	public void setFieldNumbers(List<String> fieldNumbers) {
		this.fieldNumbers = fieldNumbers;
	}
	
	/**
	 * Returns the stored map itself, so changes the caller makes show up in this object. Being a
	 * LinkedHashMap, it iterates keys in the order they were first put.
	 */
	public LinkedHashMap<Long, List<MemberDisplayInfo>> getDimMemberMap() {
		return dimMemberMap;
	}
	
	public void setDimMemberMap(LinkedHashMap<Long, List<MemberDisplayInfo>> dimMemberMap) {
		this.dimMemberMap = dimMemberMap;
	}
	
	public String getCustomFilterStr() {
		return customFilterStr;
	}
	
	public void setCustomFilterStr(String customFilterStr) {
		this.customFilterStr = customFilterStr;
	}
}
