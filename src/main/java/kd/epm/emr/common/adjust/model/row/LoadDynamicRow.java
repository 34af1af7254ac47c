/*
 * Row kind for fully loaded data entities; newRow keeps this kind and the algoKey for rows reached
 * through references and for copies.
 */
package kd.epm.emr.common.adjust.model.row;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A row loaded as a full data entity (it can be saved back).
 */
public class LoadDynamicRow extends AbstractDynamicObjectRow {

    public LoadDynamicRow(DynamicObject data) {
        this("", data);
    }

    public LoadDynamicRow(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    protected AbstractDynamicObjectRow newRow(DynamicObject dyn) {
        return new LoadDynamicRow(getAlgoKey(), dyn);
    }
}
