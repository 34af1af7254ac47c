/*
 * Serializable factor section of a share rule page configuration, reached through
 * ShareRuleBaseModel.getShareRuleFactorPageVo. It carries the factor share type code, the share
 * factor id and the list of per-field settings.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

/**
 * 页面配置因子
 */
public class ShareRuleFactorPageVo implements Serializable {

    private static final long serialVersionUID = -6123391086657325875L;

    private String factorShareType;// 分摊因子方式对应项

    /**
     * shareFactorId is a boxed Long, so an unset id reads null rather than zero.
     */
    private Long shareFactorId;// 分摊因子标识

    private List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList;// 因子字段列表

    public String getFactorShareType() {
        return factorShareType;
    }

    public void setFactorShareType(String factorShareType) {
        this.factorShareType = factorShareType;
    }

    public Long getShareFactorId() {
        return shareFactorId;
    }

    public void setShareFactorId(Long shareFactorId) {
        this.shareFactorId = shareFactorId;
    }

    /**
     * The list is stored and returned as given and is null until set, so code iterating it has to
     * allow for that.
     */
    public List<ShareRuleFactorFieldPageVo> getShareRuleFactorFieldPageVoList() {
        return shareRuleFactorFieldPageVoList;
    }

    public void setShareRuleFactorFieldPageVoList(List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList) {
        this.shareRuleFactorFieldPageVoList = shareRuleFactorFieldPageVoList;
    }
}
