/*
 * Serializable holder for the list of rule scope dimensions that make up a share factor's data
 * range; dims stays null until it is set.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.model;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

public class ShareFactorDataRangeVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RuleScopeDim> dims;

    public List<RuleScopeDim> getDims() {
        return dims;
    }

    public void setDims(List<RuleScopeDim> dims) {
        this.dims = dims;
    }
}
