/*
 * Serializable parameter bag passed when opening a linked data-trace tab. It carries the business
 * model id, the tab name, the locked dimension infos and a list of measures, each with its value,
 * FieldScope and per-dimension member map. It also holds the field numbers that need summing and a
 * pivot flag that reads as false when it is unset.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.FieldScope;

public class DataTraceLinkParams implements Serializable {
	private static final long serialVersionUID = 7520053427130414622L;

	private Long bizModelId; // 业务模型ID
	private String tabName; // 签的名字

	/**
	 * Package-private, so other classes in this package can read it directly without the getter.
	 */
	List<DataTraceDimensionInfo> dataTraceDimensionInfos;
	/**
	 * Each entry pairs an entity field number with its value; the list is null until set.
	 */
	List<Measure> measureList; // 度量信息 -> 实体字段与值

	// 需要处理合计的字段编码
	Set<String> needSumFieldNums;
	//是否是穿透合计行
	private Boolean isPivotTable;

	public List<Measure> getMeasureList() {
		return measureList;
	}

	public void setMeasureList(List<Measure> measureList) {
		this.measureList = measureList;
	}

	// 实体字段（度量）
	public static class Measure implements Serializable {
		/**
		 * Each Measure also carries its own FieldScope and a map from dimension number to member.
		 */
		private static final long serialVersionUID = 9144450983326409550L;

		private String measureNumber;
		private Object measureValue;

		private FieldScope fieldScope;

		// 维度编码 -> 成员
		Map<String, Object> commonMemberMap;

		public String getMeasureNumber() {
			return measureNumber;
		}

		public void setMeasureNumber(String measureNumber) {
			this.measureNumber = measureNumber;
		}

		public Object getMeasureValue() {
			return measureValue;
		}

		public void setMeasureValue(Object measureValue) {
			this.measureValue = measureValue;
		}

		public FieldScope getFieldScope() {
			return fieldScope;
		}

		public void setFieldScope(FieldScope fieldScope) {
			this.fieldScope = fieldScope;
		}

		public Map<String, Object> getCommonMemberMap() {
			return commonMemberMap;
		}

		public void setCommonMemberMap(Map<String, Object> commonMemberMap) {
			this.commonMemberMap = commonMemberMap;
		}
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public List<DataTraceDimensionInfo> getDataTraceDimensionInfos() {
		return dataTraceDimensionInfos;
	}

	public void setDataTraceDimensionInfos(List<DataTraceDimensionInfo> dataTraceDimensionInfos) {
		this.dataTraceDimensionInfos = dataTraceDimensionInfos;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public Set<String> getNeedSumFieldNums() {
		return needSumFieldNums;
	}

	public void setNeedSumFieldNums(Set<String> needSumFieldNums) {
		this.needSumFieldNums = needSumFieldNums;
	}

	/**
	 * An unset flag reads as FALSE, so callers never see null; for example, a newly built instance
	 * reports FALSE.
	 */
	public Boolean getPivotTable() {
		if(null == isPivotTable){
			return Boolean.FALSE;
		}
		return isPivotTable;
	}

	/**
	 * Passing null restores the default FALSE reading.
	 */
	public void setPivotTable(Boolean pivotTable) {
		isPivotTable = pivotTable;
	}

}
