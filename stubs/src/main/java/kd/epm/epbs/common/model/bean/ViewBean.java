// Stand-in for the host platform: a member view of a dimension (row of emr_struct_view).
package kd.epm.epbs.common.model.bean;

public class ViewBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private Long dimensionId;
    private Long groupId;
    private boolean isDefault;
    private boolean isGroup;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /** The view group the view belongs to; a view without a group is its own group. */
    public Long getGroupId() {
        return groupId == null || groupId == 0L ? id : groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
}
