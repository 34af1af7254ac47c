/*
 * A single style flag for a member-tree field, changed only through its setter.
 */
package kd.epm.emr.business.analysis.f7.style;

import java.io.Serializable;

/**
 * Whether a member-tree field opens its default tree rather than a chosen one.
 */
public class ModelExtendF7Property implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so a new instance reads false until it is set to true.
     */
    private boolean defaultTree;

    public boolean isDefaultTree() {
        return defaultTree;
    }

    public void setDefaultTree(boolean defaultTree) {
        this.defaultTree = defaultTree;
    }
}
