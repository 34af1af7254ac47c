/*
 * Row kind for flat query results; because a selected dotted name is a real property of the flat
 * entity, the base class reads it directly instead of walking references.
 */
package kd.epm.emr.common.adjust.model.row;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A row from a query: a flat data entity whose properties are the selected fields (dotted names
 * are kept as they were selected).
 */
public class QueryDynamicRow extends AbstractDynamicObjectRow {

    public QueryDynamicRow(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    protected AbstractDynamicObjectRow newRow(DynamicObject dyn) {
        return new QueryDynamicRow(getAlgoKey(), dyn);
    }
}
