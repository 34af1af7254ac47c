// Stand-in for the host platform: a cube save (cube, model, command, cells, flags, trace) handed to the save and its hooks.
package kd.epm.epbs.business.aspectservice.model;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

public class OlapSaveParameter {
    private final String cubeNumber;
    private final long modelId;
    private final SaveCommandInfo info;
    private final CellSet cellSets;
    private final boolean needMonitorDataStatus;
    private final boolean needHandleCurrency;
    private final TraceInfoParam traceInfoParam;

    private OlapSaveParameter(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets, boolean needMonitorDataStatus,
                              boolean needHandleCurrency, TraceInfoParam traceInfoParam) {
        this.cubeNumber = cubeNumber;
        this.modelId = modelId;
        this.info = info;
        this.cellSets = cellSets;
        this.needMonitorDataStatus = needMonitorDataStatus;
        this.needHandleCurrency = needHandleCurrency;
        this.traceInfoParam = traceInfoParam;
    }

    public static OlapSaveParameter of(String cubeNumber, long modelId, SaveCommandInfo info, CellSet cellSets, boolean needMonitorDataStatus,
                                       boolean needHandleCurrency, TraceInfoParam traceInfoParam) {
        return new OlapSaveParameter(cubeNumber, modelId, info, cellSets, needMonitorDataStatus, needHandleCurrency, traceInfoParam);
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public SaveCommandInfo getInfo() {
        return info;
    }

    public CellSet getCellSets() {
        return cellSets;
    }

    public boolean isNeedMonitorDataStatus() {
        return needMonitorDataStatus;
    }

    public boolean isNeedHandleCurrency() {
        return needHandleCurrency;
    }

    public TraceInfoParam getTraceInfoParam() {
        return traceInfoParam;
    }
}
