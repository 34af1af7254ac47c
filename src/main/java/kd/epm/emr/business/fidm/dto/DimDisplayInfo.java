/*
 * Serializable holder of a dimension's display data: id, number, name, sequence, member model,
 * type and the ids of its views.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DimDisplayInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String number;
	private String name;
	/**
	 * A wrapper Integer, so it can be null when no sequence was set; callers that sort by it must
	 * handle that.
	 */
	private Integer dseq;
	private String membermodel;
	private String dimType;
	/**
	 * Starts as an empty list so callers can add view ids without a null check; setViewBeanIds
	 * replaces it, and can set it to null.
	 */
	private List<Long> viewBeanIds = new ArrayList<>(1);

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

	public Integer getDseq() {
		return dseq;
	}

	public void setDseq(Integer dseq) {
		this.dseq = dseq;
	}

	public String getMembermodel() {
		return membermodel;
	}

	public void setMembermodel(String membermodel) {
		this.membermodel = membermodel;
	}

	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public List<Long> getViewBeanIds() {
		return viewBeanIds;
	}

	public void setViewBeanIds(List<Long> viewBeanIds) {
		this.viewBeanIds = viewBeanIds;
	}
}
