/*
 * Wraps the platform member cache of one dimension and passes every lookup straight through to it.
 * Its only lookup of its own is getDimTypeBean, which uses the stored model id to fetch the
 * platform model cache and ask it for this dimension's type.
 */
package kd.epm.emr.common.model.cache;

import java.util.Collection;
import java.util.List;

import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The members of one dimension as the module reads them, over the platform's member cache.
 */
public class EmrMemberCache {

    /**
     * Kept only so that getDimTypeBean can reach the model cache.
     */
    private final long modelId;
    private final EpbsMemberCache members;

    /**
     * Package-private, so instances come only from classes in this package, such as
     * EmrMemberCacheHelper.
     */
    EmrMemberCache(long modelId, EpbsMemberCache members) {
        this.modelId = modelId;
        this.members = members;
    }

    public Long getDimensionId() {
        return members.getDimensionId();
    }

    public DimTypeBean getDimTypeBean() {
        // Looks the model cache up on every call instead of holding on to it.
        return EpbsModelCacheHelper.get(modelId).getDimTypeByDimensionId(members.getDimensionId());
    }

    public MemberBean getMember(long id) {
        return members.getMember(id);
    }

    /**
     * Java picks this overload or the long one from the argument's static type; both pass the id
     * through unchanged.
     */
    public MemberBean getMember(Long id) {
        return members.getMember(id);
    }

    public MemberBean getMember(String viewNumber, String number) {
        return members.getMember(viewNumber, number);
    }

    public MemberBean getMember(Long viewId, String number) {
        return members.getMember(viewId, number);
    }

    public MemberBean getMemberOnlyForNotHasViewDim(String number) {
        return members.getMemberOnlyForNotHasViewDim(number);
    }

    public Collection<MemberBean> getMemberCollection() {
        return members.getMemberCollection();
    }

    public List<MemberBean> getMembers(Long memberId, RangeEnum range) {
        return members.getMembers(memberId, range);
    }

    public List<MemberBean> getMembersTreeSort(Long viewId, List<String> viewNumbers) {
        return members.getMembersTreeSort(viewId, viewNumbers);
    }
}
