// Stand-in for the host platform: common part of business-model beans.
package kd.epm.epbs.common.model.bean;

public abstract class AbstractBizModelBean extends BaseBean {
    private static final long serialVersionUID = 1L;

    public abstract boolean isMultiAndNotExtModel();
}
