// Stand-in for the host platform: SDK request: insert or update business-model rows.
package kd.sdk.epm.emr.model;

import kd.sdk.epm.service.EpmData;

public class EmrUpsertParameter extends EmrBaseParameter {
    private static final long serialVersionUID = 1L;
    private EpmData epmData;

    public EpmData getEpmData() {
        return epmData;
    }

    public void setEpmData(EpmData epmData) {
        this.epmData = epmData;
    }

}
