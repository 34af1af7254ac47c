/*
 * Result wrapper for a list of member entries plus two counters, total level and total page.
 * Unlike the other results here, no constructor assigns the payload, so it starts with whatever
 * the base class gives.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.analysis.qing.base.ResultDto;

/**
 * 成员结果，附带总级次和总页数
 */
public class MemberResult extends ResultDto<List<MemberInfo>> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both counters stay zero until set.
     */
    private int totalLevel;
    private int totalPage;

    public int getTotalLevel() {
        return totalLevel;
    }

    public void setTotalLevel(int totalLevel) {
        this.totalLevel = totalLevel;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
