/*
 * Serializable holder of a group id and a flag; the flag isCategory is exposed as getCategory and
 * setCategory, not through is-prefixed accessors.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

public class RuleExecuteGroup implements Serializable {
    private static final long serialVersionUID = 8161939274584599788L;
    private Long id;
    private Boolean isCategory;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getCategory() {
        return isCategory;
    }

    public void setCategory(Boolean category) {
        isCategory = category;
    }
}
