/*
 * Carries one template catalog as a serializable bean of id, number, name, parent id and model id,
 * with no logic of its own.
 */
package kd.epm.emr.business.workbench.report.dto;

import java.io.Serializable;

/**
 * A template catalog (the root of the template query tree).
 */
public class TemplateQueryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Links to the parent by id only, so a tree is formed by matching parentId values against id
     * across instances.
     */
    private Long parentId;
    private Long modelId;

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

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
