// Stand-in for the host platform: what a data clean covers: model, business model, member scopes per dimension, a filter.
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.member.bean.MemberScope;

public class CleanDataContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Map<String, List<MemberScope>> cleanDimMemScopes;
    private Map<String, List<MemberScope>> dimMemScopes;
    private QFilter qFilter;
    private boolean cleanUnlock;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String, List<MemberScope>> getCleanDimMemScopes() {
        return cleanDimMemScopes;
    }

    public void setCleanDimMemScopes(Map<String, List<MemberScope>> cleanDimMemScopes) {
        this.cleanDimMemScopes = cleanDimMemScopes;
    }

    public Map<String, List<MemberScope>> getDimMemScopes() {
        return dimMemScopes;
    }

    public void setDimMemScopes(Map<String, List<MemberScope>> dimMemScopes) {
        this.dimMemScopes = dimMemScopes;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public boolean isCleanUnlock() {
        return cleanUnlock;
    }

    public void setCleanUnlock(boolean cleanUnlock) {
        this.cleanUnlock = cleanUnlock;
    }
}
