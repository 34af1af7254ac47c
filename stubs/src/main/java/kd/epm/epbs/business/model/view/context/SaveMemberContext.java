// Stand-in for the host platform: a member import into one view of a dimension: the operation, the source, who and when, and the
// row converter for the dimension type.
package kd.epm.epbs.business.model.view.context;

import java.util.Date;

import kd.epm.epbs.business.model.view.bean.utils.EntityMemberVoUtils;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.UserUtils;

public class SaveMemberContext extends MemberContext {
    protected MemberVoUtils voUtils;
    private final Long viewId;
    private MemberOperEnum operationType = MemberOperEnum.ADD_AND_UPDATE;
    private MemberImportTypeEnum memberImportTypeEnum = MemberImportTypeEnum.EXCEL;
    private boolean checkPermission;
    private final Date time = new Date();

    public SaveMemberContext(EpbsModelCache modelCache, long dimensionId, Long viewId) {
        super(modelCache, dimensionId);
        this.viewId = viewId;
    }

    public Long getViewId() {
        return viewId;
    }

    public MemberVoUtils getVoUtils() {
        if (voUtils == null) {
            voUtils = getDimType() == DimTypeEnum.Entity ? new EntityMemberVoUtils(this) : new MemberVoUtils(this);
        }
        return voUtils;
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }

    public MemberImportTypeEnum getMemberImportTypeEnum() {
        return memberImportTypeEnum;
    }

    public void setMemberImportTypeEnum(MemberImportTypeEnum memberImportTypeEnum) {
        this.memberImportTypeEnum = memberImportTypeEnum;
    }

    public boolean isCheckPermission() {
        return checkPermission;
    }

    public void setCheckPermission(boolean checkPermission) {
        this.checkPermission = checkPermission;
    }

    /** Rows above the head row of the sheet. */
    public int getHeaderRowIndex() {
        return 0;
    }

    public Date getTime() {
        return time;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }
}
