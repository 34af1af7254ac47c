// Stand-in for the host platform: a member filter of the cube query API: dimension, member numbers, range scope.
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.List;

public class QueryOlapScopeParma implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;
    private List<String> val;
    private String scope;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public List<String> getVal() {
        return val;
    }

    public void setVal(List<String> val) {
        this.val = val;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
