/*
 * colKey and dimId are final and fixed at construction; only col can change later.
 */
package kd.epm.emr.common.adjust.model;

import java.io.Serializable;

/**
 * A column of the adjustment sheet: its key (field or dimension number), the dimension it shows
 * (0 for plain fields) and its current column index.
 */
public class Colmun implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String colKey;
    private final Long dimId;
    /**
     * -1 means no column index has been assigned yet, so check for it before using col as an
     * index.
     */
    private int col = -1;

    public Colmun(String colKey, Long dimId) {
        this.colKey = colKey;
        this.dimId = dimId;
    }

    public String getColKey() {
        return colKey;
    }

    public Long getDimId() {
        return dimId;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }
}
