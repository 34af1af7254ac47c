/*
 * Wraps a single Variant; the no-argument constructor leaves it null, so callers of getData must
 * allow for a cell with no value.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;

import kd.epm.emr.common.spread.common.variant.Variant;

/** The value part of a cell. */
public class CellData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Variant data;

    public CellData() {
    }

    public CellData(Variant data) {
        this.data = data;
    }

    public Variant getData() {
        return data;
    }

    public void setData(Variant data) {
        this.data = data;
    }
}
