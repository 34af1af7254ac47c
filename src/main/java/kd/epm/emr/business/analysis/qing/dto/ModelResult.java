/*
 * Result wrapper whose payload is a list of data model entries; the constructor starts it as an
 * empty list, so a fresh result has no null payload.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.qing.base.ResultDto;

/**
 * 数据模型
 */
public class ModelResult extends ResultDto<List<ModelInfo>> implements Serializable {
    private static final long serialVersionUID = 1L;

    public ModelResult() {
        super();
        this.data = new ArrayList<>(1);
    }
}
