/*
 * Serializable holder of one selected member's display data, set and read through plain accessors
 * with no logic of its own.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

/**
 * A selected member: its field (dimension), id, number, name, view and range (scope).
 */
public class MemberDisplayInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the dimension the member belongs to, kept apart from the member's own id.
	 */
	private Long fieldId;
	private Long id;
	private String number;
	private String name;
	private Long viewId;
	/**
	 * Range code as an Integer; null when unset, and its value is not checked here.
	 */
	private Integer range;

	public Long getFieldId() {
		return fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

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

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public Integer getRange() {
		return range;
	}

	public void setRange(Integer range) {
		this.range = range;
	}
}
