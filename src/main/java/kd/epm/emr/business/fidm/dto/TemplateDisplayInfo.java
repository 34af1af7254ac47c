/*
 * Serializable holder of a template's id and name, plus the id of the template group that holds
 * it.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

public class TemplateDisplayInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	/**
	 * Id of the owning template group; null until set.
	 */
	private Long groupId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
}
