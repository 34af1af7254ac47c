/*
 * Immutable holder built once for each field of a scheme's range. The constructor replaces a null
 * condition list with an empty one, so callers can iterate getOperValues without a null check,
 * while memberNums keeps null as its sign of no restriction.
 */
package kd.epm.emr.common.dataadjust.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * The data range of one field in a data adjustment scheme: the allowed member numbers for a
 * dimension field (null = unrestricted), or the conditions for other fields (any one must hold),
 * plus the filter that selects the range.
 */
public class DataAdjRangeDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> memberNums;
    private final List<OperValue> operValues;
    private final QFilter qFilter;

    public DataAdjRangeDetail(Set<String> memberNums, List<OperValue> operValues, QFilter qFilter) {
        this.memberNums = memberNums;
        // Collections.emptyList is immutable, so a detail built without conditions cannot gain any
        // later through this list.
        this.operValues = operValues == null ? Collections.emptyList() : operValues;
        this.qFilter = qFilter;
    }

    public Set<String> getMemberNums() {
        return memberNums;
    }

    public List<OperValue> getOperValues() {
        return operValues;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    /**
     * A condition: compare operator (as in filters, e.g. "&gt;=") and the value compared with.
     */
    public static class OperValue implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Both parts are stored as given and not checked here; the value keeps whatever type it
         * was built with.
         */
        private final String qcpType;
        private final Object value;

        public OperValue(String qcpType, Object value) {
            this.qcpType = qcpType;
            this.value = value;
        }

        public String getQcpType() {
            return qcpType;
        }

        public Object getValue() {
            return value;
        }
    }
}
