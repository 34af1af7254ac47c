/*
 * Extends the base model request with a consolidation entity number, a convert-process flag, a
 * permission-filter flag and a new-session flag. Only the three-argument constructor sets
 * generateNewSession, which has no setter, so the other constructors leave it false. The two other
 * flags default to false and change only through their setters.
 */
package kd.epm.emr.business.serviceHelper.model;

import kd.epm.epbs.business.mservice.BizDataModelRequest;

public class EmrModelRequest extends BizDataModelRequest {
    private static final long serialVersionUID = -44417773038301186L;

    protected EmrModelRequest() {
    }

    public EmrModelRequest(Long modelId, Long bizModelId) {
        super(modelId, bizModelId);
    }

    public EmrModelRequest(Long modelId, Long bizModelId, boolean generateNewSession) {
        super(modelId, bizModelId);
        // Assigned after super returns, so the base constructor never sees this value.
        this.generateNewSession = generateNewSession;
    }

    //是否需要权限过滤器
    private boolean isNeedPermissionFilter = false;

    private String consolidationEntityNumber;
    private boolean isConvertProcess = false;
    private boolean generateNewSession;

    public String getConsolidationEntityNumber() {
        return consolidationEntityNumber;
    }

    public void setConsolidationEntityNumber(String consolidationEntityNumber) {
        this.consolidationEntityNumber = consolidationEntityNumber;
    }

    public boolean isConvertProcess() {
        return isConvertProcess;
    }

    public void setConvertProcess(boolean convertProcess) {
        isConvertProcess = convertProcess;
    }

    @Override
    public EmrModelRequest clone() {
        // Returns the copy made by the base class, cast to this type so callers need no cast.
        return (EmrModelRequest) super.clone();
    }

    public boolean isNeedPermissionFilter() {
        return isNeedPermissionFilter;
    }

    public void setNeedPermissionFilter(boolean needPermissionFilter) {
        isNeedPermissionFilter = needPermissionFilter;
    }

    public boolean isGenerateNewSession() {
        return generateNewSession;
    }

}
