/*
 * Holds the settings of one relation area: the model it relates to, its row, column and metric
 * field codes, per-field scope settings, and runtime auto-float data. The model, field lists,
 * metric placement and scopes are serialized. The auto-float id set, the auto-float result and the
 * display-mode cache are transient, so after Java deserialization they are null until recreated
 * lazily or set again. Display modes are derived from fieldScopes once and then cached, so scopes
 * should be in place before the first display lookup.
 */
package kd.epm.emr.business.template.relation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.report.model.AutoFloatResultInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.helper.CollectionHelper;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

/**
 * @Title: RelationAreaInfo
 * @Description: 关联区域信息
 */
public class RelationAreaInfo implements Serializable {
	
	private static final long serialVersionUID = -3291820211595208979L;
	
	/**
	 * Only the relation model is set here; the field lists start as empty lists and both flags
	 * start as false.
	 */
	public RelationAreaInfo(String relationModel) {
		this.relationModel = relationModel;
	}
	
	/**
	 * The given list is stored by reference and replaces the default empty list; a null argument
	 * is kept as null.
	 */
	public RelationAreaInfo(String relationModel,List<String> cols) {
		this.relationModel = relationModel;
		this.cols = cols;
	}
	
	//关联模型
	private String relationModel;
	//是否按维度成员存储
	private boolean storeByMDD;
	//列字段
	private List<String> cols = new ArrayList<String>(16);
	//行字段
	private List<String> rows = new ArrayList<String>(16);
	//指标
	private List<String> metrics = new ArrayList<String>(16);

	//指标是否在行
	private boolean metricInRow = false;
	//字段范围设置,key:字段编码,value:范围信息
	private Map<String,IScopeInfo> fieldScopes = new HashMap<String,IScopeInfo>(16);
	
	//自动浮动数据ID集合
	private transient Set<Long> autoFloatDataIds = new HashSet<Long>(16);

	//自动浮动结果信息
	private transient AutoFloatResultInfo autoFloatResultInfo;
	//字段成员显示方式Map,key:字段编码
	private transient Map<String, FloatMemberDisplayEnum> fsdMap;
	
	public String getRelationModel() {
		return relationModel;
	}

	public List<String> getCols(){
		return getCols(false);
	}
	
	public List<String> getCols(boolean isOriginal) {
		return CollectionHelper.getList(cols,isOriginal);
	}

	public void setCols(List<String> cols) {
		this.cols = cols;
	}

	public Map<String,IScopeInfo> getFieldScopes() {
		return fieldScopes;
	}

	public void setFieldScopes(Map<String,IScopeInfo> fieldScopes) {
		this.fieldScopes = fieldScopes;
	}
	
	public Set<Long> getAutoFloatDataIds() {
		// Recreates the set when it is null. This happens after Java deserialization, because the
		// field is transient, or after setAutoFloatDataIds(null), so addAutoFloatDataId never
		// meets a null set.
		return autoFloatDataIds == null ? (autoFloatDataIds = new HashSet<Long>(16)) : autoFloatDataIds;
	}

	public void addAutoFloatDataId(Long id) {
		getAutoFloatDataIds().add(id);
	}

	public void setAutoFloatDataIds(Set<Long> autoFloatDataIds) {
		this.autoFloatDataIds = autoFloatDataIds;
	}

	public List<String> getRows() {
		return getRows(false);
	}
	
	public List<String> getRows(boolean isOriginal) {
		return CollectionHelper.getList(rows,isOriginal);
	}

	public void setRows(List<String> rows) {
		this.rows = rows;
	}

	public List<String> getMetrics() {
		return getMetrics(false);
	}
	
	public List<String> getMetrics(boolean isOriginal) {
		return CollectionHelper.getList(metrics,isOriginal);
	}

	public void setMetrics(List<String> metrics) {
		this.metrics = metrics;
	}

	public boolean isMetricInRow() {
		return metricInRow;
	}

	public void setMetricInRow(boolean metricInRow) {
		this.metricInRow = metricInRow;
	}

	public List<String> getRowColFields(){
		return getRowColFields(true);
	}

	/**
	 * Builds a new list on each call, in the order rows, cols, then metrics when requested. For
	 * example, rows [r1], cols [c1] and metrics [m1] give [r1, c1, m1], or [r1, c1] when
	 * withMetrics is false. Codes that appear in more than one list are kept twice.
	 */
	public List<String> getRowColFields(boolean withMetrics){
		List<String> rowcolFields = new ArrayList<String>(16);
		rowcolFields.addAll(rows);
		rowcolFields.addAll(cols);
		if(withMetrics)
			rowcolFields.addAll(metrics);
		return rowcolFields;
	}


	/**
	 * Returns null when the field code has no scope entry, so callers must handle a missing entry.
	 */
	public IPageDimensionEntry getPageDimensionEntry(String fieldNum){
		IScopeInfo scopeInfo = getFieldScopes().get(fieldNum);
		if(scopeInfo != null)
			return scopeInfo.getRowColDimensionEntry();
		else
			return null;
	}
	
	public boolean isStoreByMDD() {
		return storeByMDD;
	}

	public void setStoreByMDD(boolean storeByMDD) {
		this.storeByMDD = storeByMDD;
	}

	public AutoFloatResultInfo getAutoFloatResultInfo() {
		return autoFloatResultInfo;
	}

	public void setAutoFloatResultInfo(AutoFloatResultInfo autoFloatResultInfo) {
		this.autoFloatResultInfo = autoFloatResultInfo;
	}
	
	/**
	 * A field with no cached display mode falls back to NAME, so this method never returns null.
	 */
	public FloatMemberDisplayEnum getFloatMemberDisplayEnum(String fieldNum){
		FloatMemberDisplayEnum displayEnum = getDimFieldMemberDisplayMap().get(fieldNum);
		if(displayEnum == null)
			displayEnum = FloatMemberDisplayEnum.NAME;
		return displayEnum;
	}

	public Map<String, FloatMemberDisplayEnum> getDimFieldMemberDisplayMap() {
		// Built only on the first call, and scopes without a row/column dimension entry are left
		// out. After that the cache is reused, so later changes to fieldScopes or setFieldScopes
		// calls do not show here until the transient map is cleared, for example by
		// deserialization.
		if(fsdMap == null){
			fsdMap = new HashMap<String, FloatMemberDisplayEnum>(16);
			getFieldScopes().forEach((k,v) -> {
				if(v.getRowColDimensionEntry() != null)
					fsdMap.put(k, v.getRowColDimensionEntry().getMemberDisplay());
			});
		}
		return fsdMap;
	}

	/**
	 * Drops the id from the auto-float id set and, when a result with values exists, from those
	 * values as well, keeping the two in step.
	 */
	public void removeRow(Long id){
		getAutoFloatDataIds().remove(id);
		if (getAutoFloatResultInfo() != null && getAutoFloatResultInfo().getAutoFloatValues() != null) {
			getAutoFloatResultInfo().getAutoFloatValues().remove(id);
		}
	}
}
