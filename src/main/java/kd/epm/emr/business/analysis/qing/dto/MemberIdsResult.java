/*
 * Result wrapper whose payload is a list of member ids as Long values; a new instance starts with
 * an empty list, not null.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.qing.base.ResultDto;

/**
 * 成员ID集结果
 */
public class MemberIdsResult extends ResultDto<List<Long>> implements Serializable {
    private static final long serialVersionUID = 1L;

    public MemberIdsResult() {
        super();
        this.data = new ArrayList<Long>(1);
    }
}
