/*
 * Unchecked exception that AbstractSheet.checkSize throws when rows times columns would pass the
 * configured cap.
 */
package kd.epm.emr.common.spread.sheet;

/** Thrown when a sheet would grow beyond the allowed number of cells. */
public class CellLimitExceededException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CellLimitExceededException(String message) {
        super(message);
    }
}
