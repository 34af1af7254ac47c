// Stand-in for the host platform: where a dimension-member variable takes its members from.
package kd.epm.epbs.common.bean.epdm;

import java.io.Serializable;

public class IMVariableConfigValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long domainId;
    private Long dimensionId;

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

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
