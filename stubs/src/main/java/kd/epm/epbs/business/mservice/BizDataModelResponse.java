// Stand-in for the host platform: the result of a business-model data query (rows as a BizResultDataSet).
package kd.epm.epbs.business.mservice;

import kd.bos.algo.DataSet;

public class BizDataModelResponse extends EPDMDataResponse<DataSet> {

    private static final long serialVersionUID = 1L;

    private String session;

    public BizDataModelResponse(int code, String message) {
        super(code, message);
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
