/*
 * Result wrapper carrying a single display-name string, which starts as the empty string rather
 * than null.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;

import kd.epm.emr.business.analysis.qing.base.ResultDto;

/**
 * 成员显示名结果
 */
public class MemberDisplayResult extends ResultDto<String> implements Serializable {
    private static final long serialVersionUID = 1L;

    public MemberDisplayResult() {
        super();
        this.data = "";
    }
}
