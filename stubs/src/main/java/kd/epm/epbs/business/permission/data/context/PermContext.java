// Stand-in for the host platform: a data permission check on a model: the level asked for, the member view, and whether the user is unrestricted.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.business.permission.data.DimPermStore;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class PermContext<T extends PermContext<T>> implements IPermContext {
    private final Long modelId;
    private DataPermTypeEnum dataPermType;
    private Long viewId;

    public PermContext(Long modelId, DataPermTypeEnum dataPermType) {
        this.modelId = modelId;
        this.dataPermType = dataPermType;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public DataPermTypeEnum getDataPermType() {
        return dataPermType;
    }

    public void setDataPermType(DataPermTypeEnum dataPermType) {
        this.dataPermType = dataPermType;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** Unrestricted: the store holds no permission rows of the current user on this model. */
    public boolean isAdmin() {
        return !DimPermStore.hasRules(modelId);
    }
}
