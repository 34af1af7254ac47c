/*
 * Base for serializable parameter objects passed when an adjustment document is opened. It holds
 * the document id, the model and business model ids, and an open status that starts as ADDNEW. A
 * string-keyed map holds extra values. Setters are final, so subclass constructors can call them
 * without overrides changing their effect.
 */
package kd.epm.emr.business.adjust.model.postman;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

abstract class AbstractAdjustPostman implements IAdjustPostman, Serializable {

    private static final long serialVersionUID = 1L;

    private long pkId;

    private long modelId;

    private long bizModelId;


    private OperationStatus openStatus = OperationStatus.ADDNEW;

    /**
     * 如果序列化需要，一般用于附加属性
     */
    private final Map<String, Object> _properties = new HashMap<>(16);

    @Override
    public long getPkId() {
        return pkId;
    }

    public final void setPkId(long pkId) {
        this.pkId = pkId;
    }

    @Override
    public long getModelId() {
        return modelId;
    }

    public final void setModelId(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public long getBizModelId() {
        return bizModelId;
    }

    public final void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public final void setOpenStatus(OperationStatus openStatus) {
        this.openStatus = openStatus;
    }

    @Override
    public OperationStatus getOpenStatus() {
        return this.openStatus;
    }

    /**
     * The cast is unchecked: a missing key gives null, and a wrong T fails with ClassCastException
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) this._properties.get(key);
    }

    public final <T> void setProperty(String key, T val) {
        this._properties.put(key, val);
    }

    /**
     * A null map is ignored. Otherwise entries are merged, with same-named keys overwritten and
     * all other keys kept.
     */
    public final void setProperties(Map<String, Object> properties) {
        if(properties != null) {
            this._properties.putAll(properties);
        }
    }
}
