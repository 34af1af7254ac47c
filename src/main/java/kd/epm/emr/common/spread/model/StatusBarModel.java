/*
 * Plain holder of status bar values: several strings and one flag, each set independently,
 * starting as null or false from the no-argument constructor. No setter validates or derives
 * anything, so the values agree with each other only as far as callers keep them so.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;

/** The texts shown in the spread status bar. */
public class StatusBarModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;
    /**
     * Defaults to false; it is the only value here that is not text.
     */
    private boolean cellFormulaLock;
    private String cellFormulaStatus;
    private String cellNameStr;
    private String convertStatus;
    private String source;

    /**
     * Empty constructor, so every string starts null until it is set.
     */
    public StatusBarModel() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCellFormulaLock() {
        return cellFormulaLock;
    }

    public void setCellFormulaLock(boolean cellFormulaLock) {
        this.cellFormulaLock = cellFormulaLock;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public void setCellFormulaStatus(String cellFormulaStatus) {
        this.cellFormulaStatus = cellFormulaStatus;
    }

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
