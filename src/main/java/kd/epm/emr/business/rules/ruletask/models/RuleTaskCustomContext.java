/*
 * Serializable carrier of a model id and a domain id; both are nullable Longs set through setters
 * with no checks on the values.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

public class RuleTaskCustomContext implements Serializable {
    private static final long serialVersionUID = 1149779435135579641L;
    private Long modelId;
    private Long domainId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }
}
