/*
 * A trace detail result that pairs a TraceInfo from the epbs data trace model with the locator of
 * the current data point and three plain number strings. Every field starts null and is set
 * independently through the setters.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

import kd.epm.epbs.business.datatrace.model.TraceInfo;

public class TraceDetailResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private TraceInfo traceInfo;
    private DataLocatorDTO currentDataLocator;
    /**
     * traceNum, cellNum and allocNum are unrelated to one another as far as this class goes: no
     * setter checks or derives one from another.
     */
    private String traceNum;
    private String cellNum;
    private String allocNum;

    public TraceDetailResultDTO() {
        super();
    }

    public TraceInfo getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(TraceInfo traceInfo) {
        this.traceInfo = traceInfo;
    }

    public DataLocatorDTO getCurrentDataLocator() {
        return currentDataLocator;
    }

    public void setCurrentDataLocator(DataLocatorDTO currentDataLocator) {
        this.currentDataLocator = currentDataLocator;
    }

    public String getTraceNum() {
        return traceNum;
    }

    public void setTraceNum(String traceNum) {
        this.traceNum = traceNum;
    }

    public String getCellNum() {
        return cellNum;
    }

    public void setCellNum(String cellNum) {
        this.cellNum = cellNum;
    }

    public String getAllocNum() {
        return allocNum;
    }

    public void setAllocNum(String allocNum) {
        this.allocNum = allocNum;
    }
}
