/*
 * Describes one field for display. It holds the field's id, number and name, the dimension it
 * links to, its type and ordering values, two yes-or-no flags and a list of related ids. Every
 * property is a plain field with a getter and setter, and the list starts out empty.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldDisplayInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Long id;
	
	private String number;

    private String name;

    private Long dimensionId;

    private String dimType;

    private String membermodel;

    /**
     * Uses Integer rather than int, so an unset sequence is null instead of 0.
     */
    private Integer dseq;

    private String dataType;

    private String relationType; // 关联设置(数据模型) relationtype

    /**
     * Uses the Boolean wrapper, so this has three states: true, false and null when unset.
     */
    private Boolean isMetric;

    private Boolean isDecimal;
    
    private List<Long> viewBeanIds = new ArrayList<>(1); // 关联的数据集对应的实体id

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public String getMembermodel() {
		return membermodel;
	}

	public void setMembermodel(String membermodel) {
		this.membermodel = membermodel;
	}

	public Integer getDseq() {
		return dseq;
	}

	public void setDseq(Integer dseq) {
		this.dseq = dseq;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	/**
	 * Returns the boxed value. Using a null result directly in a condition unboxes it and throws
	 * NullPointerException.
	 */
	public Boolean getMetric() {
		return isMetric;
	}

	public void setMetric(Boolean metric) {
		isMetric = metric;
	}

	/**
	 * Named get rather than is, so bean tools see the properties "metric" and "decimal".
	 */
	public Boolean getDecimal() {
		return isDecimal;
	}

	public void setDecimal(Boolean decimal) {
		isDecimal = decimal;
	}

	public List<Long> getViewBeanIds() {
		return viewBeanIds;
	}

	public void setViewBeanIds(List<Long> viewBeanIds) {
		this.viewBeanIds = viewBeanIds;
	}

}
