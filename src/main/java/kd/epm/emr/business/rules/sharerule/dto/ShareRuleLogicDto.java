/*
 * Serializable holder of one share rule logic: its id, code, name and comment, plus the page
 * object that holds its settings.
 */
package kd.epm.emr.business.rules.sharerule.dto;

import java.io.Serializable;

import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;

/**
 * One logic of a share rule with its full setting.
 */
public class ShareRuleLogicDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A wrapper Long, null for a logic that has not been given an id.
     */
    private Long logicId;
    private String logicCode;
    private String logicName;
    private String comment;
    /**
     * The whole page setting, held by reference; null until set.
     */
    private ShareRulePageVo pageVo;

    public Long getLogicId() {
        return logicId;
    }

    public void setLogicId(Long logicId) {
        this.logicId = logicId;
    }

    public String getLogicCode() {
        return logicCode;
    }

    public void setLogicCode(String logicCode) {
        this.logicCode = logicCode;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ShareRulePageVo getPageVo() {
        return pageVo;
    }

    public void setPageVo(ShareRulePageVo pageVo) {
        this.pageVo = pageVo;
    }
}
