// Stand-in for the host platform: the business model an enabling step works on.
package kd.epm.epbs.business.model.bizmodel;

public class BizModelContext {
    private final long modelId;
    private final long bizModelId;

    public BizModelContext(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }
}
