// Stand-in for the host platform: a dimension member (row of the dimension's member entity) in its tree.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class MemberBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long dimensionId;
    private Long viewId;
    private Long viewGpId;
    private String viewNumber;
    private MemberBean parent;
    private final List<MemberBean> children = new ArrayList<>();
    private final List<MemberBean> shareMembers = new ArrayList<>();
    private Integer dseq;
    private Integer level;
    private String longNumber;
    private String aggoprt;
    private String storageType;
    private String dataType;
    private Long refMemberId = 0L;
    private BaseMemberBean baseMemberBean;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getViewGpId() {
        return viewGpId == null ? viewId : viewGpId;
    }

    public void setViewGpId(Long viewGpId) {
        this.viewGpId = viewGpId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public MemberBean getParent() {
        return parent;
    }

    public void setParent(MemberBean parent) {
        this.parent = parent;
    }

    public Long getParentId() {
        return parent == null ? 0L : parent.getId();
    }

    public String getParentNum() {
        return parent == null ? null : parent.getNumber();
    }

    public List<MemberBean> getChildren() {
        return children;
    }

    /** All descendants, depth first. */
    public List<MemberBean> getAllChildren() {
        List<MemberBean> all = new ArrayList<>();
        for (MemberBean c : children) {
            all.add(c);
            all.addAll(c.getAllChildren());
        }
        return all;
    }

    public List<MemberBean> getAllChildrenOnlyLeaf() {
        List<MemberBean> leaves = new ArrayList<>();
        for (MemberBean m : getAllChildren()) {
            if (m.isLeaf()) {
                leaves.add(m);
            }
        }
        return leaves;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** The share members that point at this member. */
    public List<MemberBean> getShareMembers() {
        return shareMembers;
    }

    public Integer getDseq() {
        return dseq == null ? 0 : dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    /** Depth in the tree, the root being 1. */
    public Integer getLevel() {
        if (level == null) {
            return parent == null ? 1 : parent.getLevel() + 1;
        }
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getLongNumber() {
        if (longNumber == null || longNumber.isEmpty()) {
            return parent == null ? number : parent.getLongNumber() + "!" + number;
        }
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getShowNumber() {
        return number;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The member a share member stands for; 0 for an ordinary member. */
    public Long getRefMemberId() {
        return refMemberId == null ? 0L : refMemberId;
    }

    public void setRefMemberId(Long refMemberId) {
        this.refMemberId = refMemberId;
    }

    public boolean isShare() {
        return getRefMemberId() != 0L;
    }

    public BaseMemberBean getBaseMemberBean() {
        return baseMemberBean;
    }

    public void setBaseMemberBean(BaseMemberBean baseMemberBean) {
        this.baseMemberBean = baseMemberBean;
    }

    public MemberBean getDefCurrencyBean() {
        return baseMemberBean == null ? null : baseMemberBean.getDefCurrencyBean();
    }

    /** The members the range around this member covers. */
    public List<MemberBean> getMembers(RangeEnum range) {
        return EpbsMemberCacheHelper.get(modelId, dimensionId).getMembers(getId(), range);
    }
}
