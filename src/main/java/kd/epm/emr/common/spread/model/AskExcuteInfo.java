/*
 * Describes one row or column insert or delete: the operation code, the RowColExcuteEnum method,
 * and the affected positions, given either as single indexes or as batches. Each constructor fills
 * one form and sets the other to an empty holder, so neither getter returns null, and a reader can
 * tell which form is in use by which one is empty. All flags start false except check.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.emr.common.template.enums.RowColExcuteEnum;

/**
 * A row/column insert or delete asked by the spread: operation 0 for rows, 1 for columns; positions
 * one by one, or as batches (start position and count).
 */
public class AskExcuteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int operation;
    private final RowColExcuteEnum method;
    private final List<Integer> operationdata;
    private final BatchOperationList batchOperationData;
    /**
     * Starts true, so a caller must clear it explicitly to skip the check.
     */
    private boolean check = true;
    private boolean rev;
    private boolean con;
    private boolean autoFloat;

    /**
     * Single-position form: a null list becomes an empty one, and the batch holder is always a
     * fresh empty list.
     */
    public AskExcuteInfo(int operation, RowColExcuteEnum method, List<Integer> operationdata) {
        this.operation = operation;
        this.method = method;
        this.operationdata = operationdata == null ? new ArrayList<>(0) : operationdata;
        this.batchOperationData = new BatchOperationList();
    }

    /**
     * Batch form: operationdata is always empty here, and a null batch holder becomes a new empty
     * one.
     */
    public AskExcuteInfo(int operation, RowColExcuteEnum method, BatchOperationList batchOperationData) {
        this.operation = operation;
        this.method = method;
        this.operationdata = new ArrayList<>(0);
        this.batchOperationData = batchOperationData == null ? new BatchOperationList() : batchOperationData;
    }

    public int getOperation() {
        return operation;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object even though the
     * field is final.
     */
    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public BatchOperationList getBatchOperationData() {
        return batchOperationData;
    }

    /** Whether the data areas are checked before the rows/columns change. */
    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /** Insert after (below / right of) the position rather than before it. */
    public boolean isRev() {
        return rev;
    }

    public void setRev(boolean rev) {
        this.rev = rev;
    }

    /** The positions are contiguous. */
    public boolean isCon() {
        return con;
    }

    public void setCon(boolean con) {
        this.con = con;
    }

    public boolean isAutoFloat() {
        return autoFloat;
    }

    public void setAutoFloat(boolean autoFloat) {
        this.autoFloat = autoFloat;
    }

    /**
     * One batch, recorded as a start position and a count; neither value is range-checked.
     */
    public static class BatchOperateInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int oprtPosition;
        private final int size;

        public BatchOperateInfo(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Keeps batches in the order they are added; for example, adding (3,2) and then (10,1)
     * iterates (3,2) first.
     */
    public static class BatchOperationList implements Iterable<BatchOperateInfo>, Serializable {

        private static final long serialVersionUID = 1L;

        private final List<BatchOperateInfo> batchOperateInfos = new ArrayList<>();

        public void addBatchOperationInfo(int oprtPosition, int size) {
            batchOperateInfos.add(new BatchOperateInfo(oprtPosition, size));
        }

        /**
         * Returns the backing list, so changes to it change this holder directly.
         */
        public List<BatchOperateInfo> getBatchOperateInfos() {
            return batchOperateInfos;
        }

        @Override
        public Iterator<BatchOperateInfo> iterator() {
            return batchOperateInfos.iterator();
        }

        public boolean isEmpty() {
            return batchOperateInfos.isEmpty();
        }
    }
}
