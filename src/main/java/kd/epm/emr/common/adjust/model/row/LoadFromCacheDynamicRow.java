/*
 * Row kind for data entities taken from the entity cache; newRow keeps this kind and the algoKey
 * for referenced and copied rows.
 */
package kd.epm.emr.common.adjust.model.row;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A row whose data entity came from the entity cache.
 */
public class LoadFromCacheDynamicRow extends AbstractDynamicObjectRow {

    public LoadFromCacheDynamicRow(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    protected AbstractDynamicObjectRow newRow(DynamicObject dyn) {
        return new LoadFromCacheDynamicRow(getAlgoKey(), dyn);
    }
}
