/*
 * Immutable pairing of a row with its index, created only through the of factory.
 */
package kd.epm.emr.business.report.model;

import kd.bos.algo.Row;
import kd.epm.emr.business.report.helper.RdSaveComInfoAdapter;

/**
 * 待保存的关系数据行及其在表格中的行号
 */
public class RowWrapper {

    private final Row row;
    private final int index;

    /**
     * Private, so instances come only from of.
     */
    private RowWrapper(Row row, int index) {
        this.row = row;
        this.index = index;
    }

    public static RowWrapper of(Row row, int index) {
        return new RowWrapper(row, index);
    }

    public Row getRow() {
        return row;
    }

    /**
     * The index given at creation; it never changes, even after the row is saved.
     */
    public int getIndex() {
        return index;
    }

    /** Read from the row each time: a save writes the new record id back into it. */
    public Long getPkId() {
        return RdSaveComInfoAdapter.getPkId(row);
    }
}
