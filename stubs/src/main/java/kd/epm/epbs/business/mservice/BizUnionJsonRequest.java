// Stand-in for the host platform: a flow query given as JSON, with variables passed as environment entries.
package kd.epm.epbs.business.mservice;

import java.util.List;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;

public class BizUnionJsonRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private final String json;
    private List<FuncEnv> envs;

    public BizUnionJsonRequest(String json) {
        this.json = json;
        setPager(new Pager());
    }

    public String getJson() {
        return json;
    }

    public List<FuncEnv> getEnvs() {
        return envs;
    }

    public void setEnvs(List<FuncEnv> envs) {
        this.envs = envs;
    }
}
