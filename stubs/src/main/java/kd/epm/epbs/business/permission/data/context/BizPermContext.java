// Stand-in for the host platform: permission check on business objects (catalogs, templates, ...) of a model, under a permission key, with a handler that collects them.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizPermContext implements IPermContext {
    private final Long modelId;
    private final String permKey;
    private final DataPermTypeEnum dataPermType;
    @SuppressWarnings("rawtypes")
    private IBizDataPermHandler handler;

    public BizPermContext(Long modelId, String permKey, DataPermTypeEnum dataPermType) {
        this.modelId = modelId;
        this.permKey = permKey;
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

    public String getPermKey() {
        return permKey;
    }

    @SuppressWarnings("rawtypes")
    public IBizDataPermHandler getHandler() {
        return handler;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setHandler(IBizDataPermHandler handler) {
        this.handler = handler;
        if (handler != null) {
            handler.setContext(this);
        }
    }
}
