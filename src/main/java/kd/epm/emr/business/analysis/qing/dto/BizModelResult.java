/*
 * Result wrapper whose payload is a list of business model entries; the constructor starts it as
 * an empty list, so a fresh result holds no null payload.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.qing.base.ResultDto;

/**
 * 业务模型
 */
public class BizModelResult extends ResultDto<List<BizModelInfo>> implements Serializable {
    private static final long serialVersionUID = 1L;

    public BizModelResult() {
        super();
        this.data = new ArrayList<>(0);
    }

}
