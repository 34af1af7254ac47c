/*
 * Holds the two field lists of one relational query and joins them when asked. Both lists start
 * empty, and each setter replaces the list reference outright.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields of a relational analysis query: the grouped select fields and the summed measure fields.
 */
public class RDAnalysisExtend implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so getAllFields works before any setter runs; getAllFields needs
     * both lists to be non-null.
     */
    private List<String> selectFields = new ArrayList<>(1);
    private List<String> sumFields = new ArrayList<>(1);

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<String> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<String> sumFields) {
        this.sumFields = sumFields;
    }

    /**
     * The select fields followed by the sum fields, in the order of the query's result columns.
     */
    public List<String> getAllFields() {
        // Sized exactly to both lists, so it never regrows. For example, select [a, b] and sum [x]
        // give [a, b, x]. The result is a new list, so changing it leaves both fields as they
        // were.
        List<String> allFields = new ArrayList<>(selectFields.size() + sumFields.size());
        allFields.addAll(selectFields);
        allFields.addAll(sumFields);
        return allFields;
    }
}
