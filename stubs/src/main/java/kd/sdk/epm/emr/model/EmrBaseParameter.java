// Stand-in for the host platform: common part of the SDK requests on a business model.
package kd.sdk.epm.emr.model;

import java.io.Serializable;

public class EmrBaseParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String modelNumber;
    private String bizModelNumber;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

}
