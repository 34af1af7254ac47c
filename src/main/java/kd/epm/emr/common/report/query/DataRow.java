/*
 * Holds one result row as a list of values in the same order as the result's fields.
 */
package kd.epm.emr.common.report.query;

import java.util.ArrayList;

/** One row of a result: the cell values in the order of the result's fields. */
public class DataRow extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
