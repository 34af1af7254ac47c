/*
 * Result wrapper carrying one dimension-and-measure holder; the constructor assigns a new holder,
 * so a fresh result's payload has two empty lists.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;

import kd.epm.emr.business.analysis.qing.base.ResultDto;

/**
 * 维度和度量信息
 */
public class DimensionAndMeasureResult extends ResultDto<DimensionAndMeasureDto> implements Serializable {
    private static final long serialVersionUID = 1L;

    public DimensionAndMeasureResult() {
        super();
        this.data = new DimensionAndMeasureDto();
    }

}
